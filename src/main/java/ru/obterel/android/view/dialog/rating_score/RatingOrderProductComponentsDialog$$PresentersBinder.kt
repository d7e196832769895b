/*
 * Tells the Moxy library how to give RatingOrderProductComponentsDialog its presenter. It reports
 * a single presenter field, whose binding asks the dialog to create the presenter and then writes
 * the result back into the dialog's presenter property.
 */
package ru.obterel.android.view.dialog.rating_score

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.rating_score.RatingOrderProductComponentsPresenter

class `RatingOrderProductComponentsDialog$$PresentersBinder` : PresenterBinder<RatingOrderProductComponentsDialog>() {

    override fun getPresenterFields(): List<PresenterField<in RatingOrderProductComponentsDialog>> {
        val fields: MutableList<PresenterField<in RatingOrderProductComponentsDialog>> = ArrayList(1)
        fields.add(RatingPresenterFieldBinding())
        return fields
    }

    inner class RatingPresenterFieldBinding : PresenterField<RatingOrderProductComponentsDialog>(
        "presenter",
        null,
        RatingOrderProductComponentsPresenter::class.java
    ) {
        override fun bind(target: RatingOrderProductComponentsDialog, presenter: MvpPresenter<*>) {
            // The cast matches the presenter class passed to this field, which is also the type
            // that createPresenter returns.
            target.presenter = presenter as RatingOrderProductComponentsPresenter
        }

        override fun providePresenter(delegated: RatingOrderProductComponentsDialog): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }
}
