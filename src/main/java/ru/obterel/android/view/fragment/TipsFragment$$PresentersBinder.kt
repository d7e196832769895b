/*
 * Tells Moxy how TipsFragment gets its presenter. The fragment's providePresenter builds the
 * presenter, and bind stores it in the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.TipsPresenter

class `TipsFragment$$PresentersBinder` : PresenterBinder<TipsFragment>() {
    override fun getPresenterFields(): List<PresenterField<in TipsFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<TipsFragment>("presenter", null, TipsPresenter::class.java) {
        override fun bind(target: TipsFragment, presenter: MvpPresenter<*>) {
            // The unchecked cast requires a TipsPresenter.
            target.presenter = presenter as TipsPresenter
        }

        override fun providePresenter(delegated: TipsFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
