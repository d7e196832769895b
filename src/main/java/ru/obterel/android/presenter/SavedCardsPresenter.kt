/*
 * Shows the user's saved cards and lets one be made the default or deleted. cards holds the last
 * list from the server, and chosenId holds the tapped card. Every load, save and delete ends in
 * show(), which resets both fields and redraws the list; a failed request redraws the stored list.
 * A tap changes only the drawn list, and Save sends chosenId.
 */
package ru.obterel.android.presenter

import javax.inject.Inject
import model.User
import moxy.InjectViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import response.CardResult
import usecase.UseCaseCallback
import user.DeleteCardUseCase
import user.GetUserUseCase
import user.SetDefaultCardUseCase
import views.SavedCardsView

/**
 * The user's saved cards: a tapped card is marked as the default until it is saved (then the screen closes);
 * a deleted card leaves the list at once.
 */
@InjectViewState
class SavedCardsPresenter @Inject constructor(
    private val getUserUseCase: GetUserUseCase,
    private val setDefaultCardUseCase: SetDefaultCardUseCase,
    private val deleteCardUseCase: DeleteCardUseCase
) : BasePresenter<SavedCardsView>() {
    private var cards: List<User.Card> = emptyList()
    private var chosenId: Int? = null

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showProgress(true)
        getUserUseCase.execute(object : UseCaseCallback<User> {
            override fun onSuccess(result: User) = show(result.cards)

            // If nothing has loaded yet, a failure shows an empty list.
            override fun onError(error: Throwable) = show(cards)
        }, null)
    }

    private fun show(cards: List<User.Card>) {
        this.cards = cards
        // Every redraw through show() drops a pending choice and disables Save.
        chosenId = null
        viewState.showProgress(false)
        viewState.showCards(cards.toMutableList())
        viewState.setSaveEnabled(false)
    }

    fun onCardClick(card: User.Card) {
        chosenId = card.id
        // The marks are set on copies; cards keeps the server's default until the save succeeds.
        viewState.showCards(cards.map { it.copy(isDefault = it.id == card.id) }.toMutableList())
        // Save is enabled only when the tapped card is not already the default.
        viewState.setSaveEnabled(!card.isDefault)
    }

    fun onSaveClick() {
        // There is nothing to save before a card is tapped.
        val id = chosenId ?: return
        viewState.showProgress(true)
        setDefaultCardUseCase.execute(object : UseCaseCallback<CardResult> {
            override fun onSuccess(result: CardResult) {
                show(result.cards)
                viewState.goBack()
            }

            // A failed save brings back the server's marks and stays on the screen.
            override fun onError(error: Throwable) = show(cards)
        }, id)
    }

    fun onCardDelete(card: User.Card) {
        viewState.showProgress(true)
        deleteCardUseCase.execute(object : UseCaseCallback<CardResult> {
            // After a deletion the list shown is the one the server returns.
            override fun onSuccess(result: CardResult) = show(result.cards)

            override fun onError(error: Throwable) = show(cards)
        }, card.id)
    }
}

class `SavedCardsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = views.SavedCardsViewState()
}
