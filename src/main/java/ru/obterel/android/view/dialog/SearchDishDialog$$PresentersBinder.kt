/*
 * Connects SearchDishDialog to its SearchPresenter for Moxy through one field tagged "presenter".
 * The dialog builds the presenter in providePresenter, and bind stores it in the dialog's
 * presenter property.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SearchPresenter

/** Moxy's binding of SearchDishDialog's presenter field. */
class `SearchDishDialog$$PresentersBinder` : PresenterBinder<SearchDishDialog>() {
    override fun getPresenterFields(): MutableList<PresenterField<in SearchDishDialog>> =
        mutableListOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<SearchDishDialog>("presenter", null, SearchPresenter::class.java) {
        override fun bind(target: SearchDishDialog, presenter: MvpPresenter<*>) {
            // The cast fails for any presenter that is not a SearchPresenter.
            target.presenter = presenter as SearchPresenter
        }

        override fun providePresenter(delegated: SearchDishDialog): MvpPresenter<*> = delegated.providePresenter()
    }
}
