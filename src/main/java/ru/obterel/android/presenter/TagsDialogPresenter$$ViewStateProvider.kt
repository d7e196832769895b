/*
 * Moxy receives a new TagsViewState from this provider each time TagsDialogPresenter needs its
 * view state.
 */
package ru.obterel.android.presenter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import views.TagsViewState

class `TagsDialogPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = TagsViewState()
}
