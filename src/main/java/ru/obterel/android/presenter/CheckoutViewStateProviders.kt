/*
 * Supplies Moxy with a new DeliveryTomorrowViewState whenever DeliveryTomorrowPresenter needs one.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DeliveryTomorrowPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.DeliveryTomorrowViewState()
}
