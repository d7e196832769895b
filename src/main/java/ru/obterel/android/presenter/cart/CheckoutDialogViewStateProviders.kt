/*
 * Supplies a new view state, holding the commands for the view, to each of the closest-pickup and
 * compensation dialog presenters.
 */
package ru.obterel.android.presenter.cart

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DeliveryClosestSelfPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.DeliveryClosestSelfViewState()
}

class `CompensationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.CompensationViewState()
}
