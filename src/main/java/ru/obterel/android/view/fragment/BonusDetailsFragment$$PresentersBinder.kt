/*
 * Gives Moxy one presenter field for BonusDetailsFragment, tagged "presenter". The fragment's
 * providePresenter makes the BonusDetailsPresenter, and bind casts it and assigns it to the
 * fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.BonusDetailsPresenter

class `BonusDetailsFragment$$PresentersBinder` : PresenterBinder<BonusDetailsFragment>() {
    override fun getPresenterFields(): List<PresenterField<in BonusDetailsFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<BonusDetailsFragment>("presenter", null, BonusDetailsPresenter::class.java) {
        override fun bind(target: BonusDetailsFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as BonusDetailsPresenter
        }

        // Moxy calls this only when it keeps no presenter under the tag.
        override fun providePresenter(delegated: BonusDetailsFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
