/*
 * Gives Moxy a new RatingOrderRedesignViewState on every getViewState call, to serve as the view
 * state of RatingOrderRedesignPresenter.
 */
package ru.obterel.android.presenter

import contract.RatingOrderRedesignViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `RatingOrderRedesignPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = RatingOrderRedesignViewState()
}
