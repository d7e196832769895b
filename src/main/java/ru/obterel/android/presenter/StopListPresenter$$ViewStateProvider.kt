/*
 * Moxy gets StopListPresenter's view state from here: it records the commands sent to the view and
 * replays them on reattach, built anew per call.
 */
package ru.obterel.android.presenter

import views.StopListViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy a new StopListViewState for this presenter.
 */
class `StopListPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = StopListViewState()

}
