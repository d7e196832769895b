/*
 * Binds ChooseCardFragment's presenter for Moxy through one anonymous field. The fragment's
 * providePresenter supplies the ChooseCardPresenter, and bind casts it and stores it.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.ChooseCardPresenter

class `ChooseCardFragment$$PresentersBinder` : PresenterBinder<ChooseCardFragment>() {
    override fun getPresenterFields(): List<PresenterField<in ChooseCardFragment>> = listOf(
        object : PresenterField<ChooseCardFragment>("presenter", null, ChooseCardPresenter::class.java) {
            override fun bind(target: ChooseCardFragment, presenter: MvpPresenter<*>) {
                // Casting a presenter of any other class throws ClassCastException.
                target.presenter = presenter as ChooseCardPresenter
            }

            // Moxy calls this only when it holds no presenter under "presenter".
            override fun providePresenter(delegated: ChooseCardFragment): MvpPresenter<*> = delegated.providePresenter()
        })
}
