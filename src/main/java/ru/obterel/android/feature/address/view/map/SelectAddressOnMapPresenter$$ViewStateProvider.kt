/*
 * Gives Moxy a new SelectAddressOnMapViewState each time it asks; that view state replays the map
 * presenter's view commands.
 */
package ru.obterel.android.feature.address.view.map

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.SelectAddressOnMapViewState

class `SelectAddressOnMapPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = SelectAddressOnMapViewState()
}
