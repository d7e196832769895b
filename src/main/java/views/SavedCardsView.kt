/*
 * Carries the saved-card list from presenter to screen. Each SavedCardsView method bears a Moxy
 * strategy annotation, and SavedCardsViewState passes mvp's strategy of the same name to command,
 * tagged by method. The mvp strategies are imported under Strategy-suffixed names because the
 * annotation aliases already use the plain ones.
 */
package views

import model.User
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The user's saved cards: the list with the default marked, saving the chosen default, deleting. */
interface SavedCardsView : MvpView {
    @AddToEndSingle fun showCards(cards: MutableList<User.Card>)
    @AddToEndSingle fun setSaveEnabled(isActive: Boolean)
    @AddToEndSingle fun showProgress(value: Boolean)
    @OneExecution fun goBack()
}

class SavedCardsViewState : CommandViewState<SavedCardsView>(), SavedCardsView {
    override fun showCards(cards: MutableList<User.Card>) = command("showCards", AddToEndSingleStrategy) { it.showCards(cards) }
    override fun setSaveEnabled(isActive: Boolean) = command("setSaveEnabled", AddToEndSingleStrategy) { it.setSaveEnabled(isActive) }
    override fun showProgress(value: Boolean) = command("showProgress", AddToEndSingleStrategy) { it.showProgress(value) }
    override fun goBack() = command("goBack", OneExecutionStrategy) { it.goBack() }
}
