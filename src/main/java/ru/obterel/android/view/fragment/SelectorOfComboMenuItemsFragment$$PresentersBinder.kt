/*
 * Connects the fragment's presenter property to Moxy. The binder lists one field description. Its
 * providePresenter asks the fragment to build the presenter, and its bind writes the resulting
 * instance back into the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SelectorOfComboMenuItemsPresenter

class `SelectorOfComboMenuItemsFragment$$PresentersBinder` : PresenterBinder<SelectorOfComboMenuItemsFragment>() {

    override fun getPresenterFields(): List<PresenterField<in SelectorOfComboMenuItemsFragment>> {
        return arrayListOf(PresenterFieldBinding())
    }

    inner class PresenterFieldBinding : PresenterField<SelectorOfComboMenuItemsFragment>("presenter", null, SelectorOfComboMenuItemsPresenter::class.java) {

        override fun bind(target: SelectorOfComboMenuItemsFragment, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException if Moxy hands over a presenter of any other
            // class.
            target.presenter = presenter as SelectorOfComboMenuItemsPresenter
        }

        override fun providePresenter(delegated: SelectorOfComboMenuItemsFragment): MvpPresenter<*> {
            return delegated.providePresenter()
        }
    }
}
