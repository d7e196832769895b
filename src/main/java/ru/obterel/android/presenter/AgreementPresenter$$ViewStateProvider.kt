/*
 * Gives Moxy a new AgreementViewState to record and replay commands for AgreementPresenter's view.
 */
package ru.obterel.android.presenter

import view.AgreementViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `AgreementPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return AgreementViewState()
    }
}
