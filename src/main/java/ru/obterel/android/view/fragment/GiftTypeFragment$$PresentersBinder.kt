/*
 * Connects GiftTypeFragment to Moxy through one presenter field tagged "presenter": Moxy gets the
 * instance from the fragment's createPresenter, then hands it back through bind, which casts it
 * and stores it in the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.GiftTypePresenter

/**
 * Presenters binder for GiftTypeFragment
 */
class `GiftTypeFragment$$PresentersBinder` : PresenterBinder<GiftTypeFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in GiftTypeFragment>> =
        listOf<PresenterField<in GiftTypeFragment>>(PresenterFieldBinding()).toMutableList()

    inner class PresenterFieldBinding : PresenterField<GiftTypeFragment>(
        "presenter",
        null,
        GiftTypePresenter::class.java
    ) {
        override fun bind(target: GiftTypeFragment, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException if anything other than a GiftTypePresenter
            // arrives.
            target.presenter = presenter as GiftTypePresenter
        }

        override fun providePresenter(delegated: GiftTypeFragment): MvpPresenter<*> =
            delegated.createPresenter()
    }
}
