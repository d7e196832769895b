package ru.obterel.android.presenter.select_city

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.SelectDeliveryFlowViewState

/**
 * Supplies Moxy with a new SelectDeliveryFlowViewState on each request for the
 * SelectDeliveryFlowPresenter view state.
 */
class `SelectDeliveryFlowPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return SelectDeliveryFlowViewState()
    }
}
