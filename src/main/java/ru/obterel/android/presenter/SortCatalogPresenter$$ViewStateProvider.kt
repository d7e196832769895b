/*
 * Moxy asks this provider for SortCatalogPresenter's view state, which records commands to the
 * view and replays them when it reattaches; each call builds a new one.
 */
package ru.obterel.android.presenter

import views.SortCatalogViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy a new SortCatalogViewState for this presenter.
 */
class `SortCatalogPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = SortCatalogViewState()

}
