/*
 * Gives Moxy a new SearchFeedbackViewState on every request for the view state of
 * SearchFeedbackPresenter.
 */
package ru.obterel.android.presenter

import views.SearchFeedbackViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SearchFeedbackPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return SearchFeedbackViewState()
    }
}
