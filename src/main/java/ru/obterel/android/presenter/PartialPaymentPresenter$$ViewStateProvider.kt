/*
 * Gives Moxy a new PartialPaymentViewState on every getViewState call, to serve as the view state
 * of PartialPaymentPresenter.
 */
package ru.obterel.android.presenter

import contract.PartialPaymentViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PartialPaymentPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return PartialPaymentViewState()
    }
}
