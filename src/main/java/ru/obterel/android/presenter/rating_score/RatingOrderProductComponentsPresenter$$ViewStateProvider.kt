package ru.obterel.android.presenter.rating_score

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import mvpview.RatingOrderProductComponentsViewState

/**
 * Supplies Moxy with a new RatingOrderProductComponentsViewState on each request for the
 * RatingOrderProductComponentsPresenter view state.
 */
class `RatingOrderProductComponentsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return RatingOrderProductComponentsViewState()
    }
}
