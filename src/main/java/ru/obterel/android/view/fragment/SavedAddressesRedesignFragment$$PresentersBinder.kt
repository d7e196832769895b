/*
 * Connects SavedAddressesRedesignFragment to its presenter. The one Binding descriptor asks the
 * fragment for the presenter and then stores it in the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SavedAddressesPresenter

/** Binds the injected presenter through the fragment's provider. */
class `SavedAddressesRedesignFragment$$PresentersBinder` : PresenterBinder<SavedAddressesRedesignFragment>() {
    override fun getPresenterFields(): List<PresenterField<in SavedAddressesRedesignFragment>> = listOf(Binding())

    inner class Binding : PresenterField<SavedAddressesRedesignFragment>("presenter", null, SavedAddressesPresenter::class.java) {
        override fun bind(target: SavedAddressesRedesignFragment, presenter: MvpPresenter<*>) {
            // The presenter type is SavedAddressesPresenter. Anything else fails this cast with
            // ClassCastException.
            target.presenter = presenter as SavedAddressesPresenter
        }

        // The fragment's own providePresenter decides which instance is used.
        override fun providePresenter(delegated: SavedAddressesRedesignFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
