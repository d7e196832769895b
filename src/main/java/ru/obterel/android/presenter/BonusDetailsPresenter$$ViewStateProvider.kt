/*
 * Two providers that each give Moxy a new view state, one for the bonus details presenter and one
 * for the bonus program info presenter.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import view.BonusDetailsViewState
import view.BonusProgramInfoViewState

class `BonusDetailsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = BonusDetailsViewState()
}

class `BonusProgramInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = BonusProgramInfoViewState()
}
