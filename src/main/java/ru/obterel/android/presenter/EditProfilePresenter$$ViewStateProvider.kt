/*
 * Supplies the Moxy view state for EditProfilePresenter, returning a new EditProfileViewState on
 * each call.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import view.EditProfileViewState

class `EditProfilePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = EditProfileViewState()
}
