/*
 * Supplies Moxy with new view states for the two tip screens: a TipsViewState for TipsPresenter
 * and a TipsReceiptViewState for TipsReceiptPresenter.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.TipsReceiptViewState
import views.TipsViewState

class `TipsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = TipsViewState()
}

class `TipsReceiptPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = TipsReceiptViewState()
}
