/*
 * Supplies the Moxy view state for EditAddressesPresenter, returning a new EditAddressesViewState
 * on each call.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import view.EditAddressesViewState

class `EditAddressesPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = EditAddressesViewState()
}
