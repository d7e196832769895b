/*
 * Supplies Moxy with a new DepartmentsMapViewState on each request for the DepartmentsMapPresenter
 * view state.
 */
package ru.obterel.android.presenter.profile

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import mvpview.DepartmentsMapViewState

class `DepartmentsMapPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return DepartmentsMapViewState()
    }
}
