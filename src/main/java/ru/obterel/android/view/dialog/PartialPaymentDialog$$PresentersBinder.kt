/*
 * Tells Moxy how to create and attach the single presenter of PartialPaymentDialog.
 * getPresenterFields returns one binding: Moxy asks it to obtain the instance from the dialog
 * through providePresenter, then calls bind to store that instance back into the dialog's
 * presenter field.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

import ru.obterel.android.presenter.PartialPaymentPresenter

class `PartialPaymentDialog$$PresentersBinder` : PresenterBinder<PartialPaymentDialog>() {
    override fun getPresenterFields(): List<PresenterField<in PartialPaymentDialog>> {
        val presenters = ArrayList<PresenterField<in PartialPaymentDialog>>(1)
        presenters.add(PresenterBinding())
        return presenters
    }

    inner class PresenterBinding : PresenterField<PartialPaymentDialog>(
        "presenter",
        null,
        PartialPaymentPresenter::class.java
    ) {
        override fun bind(
            target: PartialPaymentDialog,
            presenter: MvpPresenter<*>
        ) {
            // The cast throws ClassCastException if a presenter of any other type is passed in.
            target.presenter = presenter as PartialPaymentPresenter
        }

        override fun providePresenter(delegated: PartialPaymentDialog): MvpPresenter<*> {
            return delegated.providePresenter()
        }
    }
}
