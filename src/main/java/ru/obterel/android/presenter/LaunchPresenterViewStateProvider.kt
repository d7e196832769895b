/*
 * Supplies Moxy with new view states for two presenters: a LaunchViewState for LaunchPresenter and
 * an mvp.BaseViewState for BaseActivityPresenter.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.LaunchViewState

class `LaunchPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = LaunchViewState()
}

class `BaseActivityPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = mvp.BaseViewState()
}
