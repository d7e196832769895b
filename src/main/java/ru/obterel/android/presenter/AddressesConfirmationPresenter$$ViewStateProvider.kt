/*
 * Gives Moxy a new AddressesConfirmationViewState, which records and replays commands for
 * AddressesConfirmationPresenter's view.
 */
package ru.obterel.android.presenter

import view.AddressesConfirmationViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `AddressesConfirmationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return AddressesConfirmationViewState()
    }
}
