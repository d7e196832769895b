/*
 * Declares the card form's view calls and their hand-written Moxy view state. The state turns each
 * call into a command under a tag with the method's name.
 */
package mvp

import model.PaymentCard
import moxy.MvpView
import ru.obterel.android.presenter.CardValidationError

/** A new card's form: the amount to pay, what is wrong with the card, the card once it is right. */
interface ChooseCardView : MvpView {
    /**
     * AddToEndSingle keeps the last amount, so a view attached later shows it too.
     */
    @moxy.viewstate.strategy.alias.AddToEndSingle fun showTotalAmount(totalAmountClean: Float)
    @moxy.viewstate.strategy.alias.OneExecution fun showValidationError(state: CardValidationError)
    @moxy.viewstate.strategy.alias.OneExecution fun showCardChosen(paymentCard: PaymentCard)
}

/**
 * Each call is recorded under its method's name as tag, and a later call with the same tag
 * replaces the earlier one in the queue.
 */
class ChooseCardViewState : CommandViewState<ChooseCardView>(), ChooseCardView {
    override fun showTotalAmount(totalAmountClean: Float) = command("showTotalAmount", AddToEndSingle) { it.showTotalAmount(totalAmountClean) }
    /**
     * Validation errors and the chosen card are shown once and not replayed to a recreated view.
     */
    override fun showValidationError(state: CardValidationError) = command("showValidationError", OneExecution) { it.showValidationError(state) }
    override fun showCardChosen(paymentCard: PaymentCard) = command("showCardChosen", OneExecution) { it.showCardChosen(paymentCard) }
}
