/*
 * Tells Moxy how to create and attach the single presenter of PromoConfirmationDialog.
 * getPresenterFields returns one binding: Moxy calls its providePresenter to get the instance from
 * the dialog, then bind to assign it to the dialog's presenter field.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

import ru.obterel.android.presenter.PromoConfirmationPresenter

class `PromoConfirmationDialog$$PresentersBinder` : PresenterBinder<PromoConfirmationDialog>() {
    override fun getPresenterFields(): List<PresenterField<in PromoConfirmationDialog>> {
        val presenters = ArrayList<PresenterField<in PromoConfirmationDialog>>(1)
        presenters.add(PresenterBinding())
        return presenters
    }

    inner class PresenterBinding : PresenterField<PromoConfirmationDialog>(
        "presenter",
        null,
        PromoConfirmationPresenter::class.java
    ) {
        override fun bind(
            target: PromoConfirmationDialog,
            presenter: MvpPresenter<*>
        ) {
            // The cast throws ClassCastException for a presenter of any other type.
            target.presenter = presenter as PromoConfirmationPresenter
        }

        override fun providePresenter(delegated: PromoConfirmationDialog): MvpPresenter<*> {
            return delegated.providePresenter()
        }
    }
}
