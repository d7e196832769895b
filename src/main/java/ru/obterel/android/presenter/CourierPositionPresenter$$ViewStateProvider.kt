/*
 * Moxy receives a new CourierPositionViewState from this provider each time
 * CourierPositionPresenter's view state is needed.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.CourierPositionViewState

class `CourierPositionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = CourierPositionViewState()
}
