/*
 * Binds BonusProgramFragment's presenter property for Moxy through a single field tagged
 * "presenter", whose BonusProgramPresenter comes from the fragment's providePresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.BonusProgramPresenter

class `BonusProgramFragment$$PresentersBinder` : PresenterBinder<BonusProgramFragment>() {
    override fun getPresenterFields(): List<PresenterField<in BonusProgramFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<BonusProgramFragment>("presenter", null, BonusProgramPresenter::class.java) {
        override fun bind(target: BonusProgramFragment, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException for a presenter of any other class, so the
            // declared class above must match what providePresenter returns.
            target.presenter = presenter as BonusProgramPresenter
        }

        override fun providePresenter(delegated: BonusProgramFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
