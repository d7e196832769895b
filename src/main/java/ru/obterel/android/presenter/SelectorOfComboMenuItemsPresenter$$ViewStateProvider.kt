/*
 * Gives Moxy a new SelectorViewState on every request for the view state of
 * SelectorOfComboMenuItemsPresenter.
 */
package ru.obterel.android.presenter

import views.SelectorViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SelectorOfComboMenuItemsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return SelectorViewState()
    }
}
