/*
 * Gives Moxy a new PromoConfirmationViewState on every getViewState call, to serve as the view
 * state of PromoConfirmationPresenter.
 */
package ru.obterel.android.presenter

import views.PromoConfirmationViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PromoConfirmationPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return PromoConfirmationViewState()
    }
}
