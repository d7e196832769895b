/*
 * Supplies a fresh view state object for two screens: the SMS code screen and the login-from-cart
 * screen.
 */
package ru.obterel.android.presenter

import views.SmsCodeViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SmsCodePresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = SmsCodeViewState()

}

class `LoginFromCartPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.LoginFromCartViewState()
}
