/*
 * Gives Moxy a new OrdersHistoryViewState on every getViewState call, to serve as the view state
 * of OrdersHistoryPresenter.
 */
package ru.obterel.android.presenter

import contract.OrdersHistoryViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrdersHistoryPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return OrdersHistoryViewState()
    }
}
