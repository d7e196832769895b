/*
 * Supplies and attaches the presenter of OrdersHistoryFragment for Moxy. The binder returns a list
 * with one field descriptor. That descriptor's providePresenter asks the fragment for the
 * presenter, and its bind stores the presenter in the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.OrdersHistoryPresenter

class `OrdersHistoryFragment$$PresentersBinder` : PresenterBinder<OrdersHistoryFragment>() {
    override fun getPresenterFields(): List<PresenterField<in OrdersHistoryFragment>> {
        // The capacity of 1 matches the single field added below.
        val presenterFields = java.util.ArrayList<PresenterField<in OrdersHistoryFragment>>(1)
        presenterFields.add(PresenterFieldBinding())
        return presenterFields
    }

    /**
     * Binds the field named "presenter" with a null tag, using OrdersHistoryPresenter as the type.
     */
    inner class PresenterFieldBinding : PresenterField<OrdersHistoryFragment>("presenter", null, OrdersHistoryPresenter::class.java) {
        override fun bind(target: OrdersHistoryFragment, presenter: MvpPresenter<*>) {
            // The unchecked cast throws ClassCastException if the presenter handed in is not an
            // OrdersHistoryPresenter.
            target.presenter = presenter as OrdersHistoryPresenter
        }

        /**
         * Moxy gets the instance injected into the fragment rather than creating a new presenter.
         */
        override fun providePresenter(delegated: OrdersHistoryFragment): MvpPresenter<*> = delegated.createPresenter()
    }

}
