/*
 * Supplies Moxy with a new DepartmentsInfoViewState on each request for the
 * DepartmentsInfoPresenter view state.
 */
package ru.obterel.android.presenter.profile

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import mvpview.DepartmentsInfoViewState

class `DepartmentsInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return DepartmentsInfoViewState()
    }
}
