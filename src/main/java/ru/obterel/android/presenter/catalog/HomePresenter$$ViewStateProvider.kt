/*
 * Gives HomePresenter a new CatalogViewState that holds the commands sent to the home view.
 */
package ru.obterel.android.presenter.catalog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.CatalogViewState

class `HomePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = CatalogViewState()
}
