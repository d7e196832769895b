/*
 * Gives Moxy a new MainTabsViewState for the burger menu presenter, the presenter that
 * MainTabsFragment binds.
 */
package ru.obterel.android.presenter

import burgermenu.MainTabsViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `BurgerMenuPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = MainTabsViewState()
}
