/*
 * Gives Moxy a new SearchViewState on every request for the view state of SearchPresenter.
 */
package ru.obterel.android.presenter

import views.SearchViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SearchPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return SearchViewState()
    }
}
