/*
 * Moxy asks this provider for MessagesPresenter's view state and gets a new MessagesViewState each
 * time.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.MessagesViewState

class `MessagesPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = MessagesViewState()
}
