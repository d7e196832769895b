/*
 * Moxy asks this provider for CartDeliveryPresenter's view state and gets a new
 * CartDeliveryViewState on every call.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.CartDeliveryViewState

class `CartDeliveryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = CartDeliveryViewState()
}
