/*
 * Gives Moxy a new DepartmentsViewState whenever DepartmentPresenter asks for its view state.
 */
package ru.obterel.android.presenter

import contract.DepartmentsViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DepartmentPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = DepartmentsViewState()
}
