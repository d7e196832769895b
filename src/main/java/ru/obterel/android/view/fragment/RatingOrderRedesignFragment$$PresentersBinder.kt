/*
 * Tells Moxy how RatingOrderRedesignFragment gets its presenter. One field descriptor has the
 * fragment create the presenter, then writes it back into the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.RatingOrderRedesignPresenter

class `RatingOrderRedesignFragment$$PresentersBinder` : PresenterBinder<RatingOrderRedesignFragment>() {
    override fun getPresenterFields(): List<PresenterField<in RatingOrderRedesignFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding :
        PresenterField<RatingOrderRedesignFragment>("presenter", null, RatingOrderRedesignPresenter::class.java) {
        override fun bind(target: RatingOrderRedesignFragment, presenter: MvpPresenter<*>) {
            // Throws ClassCastException unless the presenter is a RatingOrderRedesignPresenter.
            target.presenter = presenter as RatingOrderRedesignPresenter
        }

        override fun providePresenter(delegated: RatingOrderRedesignFragment): MvpPresenter<*> = delegated.createPresenter()
    }
}
