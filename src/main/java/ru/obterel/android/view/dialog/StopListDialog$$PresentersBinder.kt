/*
 * Gives Moxy the single presenter field of StopListDialog, so the dialog builds its own presenter
 * and Moxy assigns it when it binds.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.StopListPresenter

/**
 * Maps the field named presenter to StopListPresenter. Providing goes through createPresenter, so
 * the arguments reach the presenter, and bind then stores the result back into the field.
 */
class `StopListDialog$$PresentersBinder` : PresenterBinder<StopListDialog>() {

    override fun getPresenterFields(): MutableList<PresenterField<in StopListDialog>> {
        // Each call returns a new list holding that one field; no other presenter of the dialog is
        // described.
        return arrayListOf(StopListPresenterField())
    }

    inner class StopListPresenterField : PresenterField<StopListDialog>(
        "presenter", null, StopListPresenter::class.java
    ) {

        override fun bind(target: StopListDialog, presenter: MvpPresenter<*>) {
            // Casting a presenter of any other class throws ClassCastException, so the field's
            // declared class must stay StopListPresenter.
            target.presenter = presenter as StopListPresenter
        }

        override fun providePresenter(delegated: StopListDialog): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }
}
