/*
 * Supplies the Moxy view state for FinishedOrderPresenter, returning a new FinishedOrderViewState
 * on each call.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import view.FinishedOrderViewState

class `FinishedOrderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = FinishedOrderViewState()
}
