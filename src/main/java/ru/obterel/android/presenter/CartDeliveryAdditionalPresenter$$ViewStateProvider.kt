/*
 * Supplies Moxy with a new CartDeliveryAdditionalViewState whenever the cart delivery additional
 * presenter asks for a view state.
 */
package ru.obterel.android.presenter

import views.CartDeliveryAdditionalViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CartDeliveryAdditionalPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return CartDeliveryAdditionalViewState()
    }
}
