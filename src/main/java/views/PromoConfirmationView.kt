/*
 * Carries the question of swapping the cart's promo code from presenter to screen:
 * PromoConfirmationViewState implements the same interface, turns each call into a command tagged
 * with its method name and relays it to the attached view, sending the changed pair under
 * AddToEndSingle and the rejection and confirmation under OneExecution.
 */
package views

import models.CartLine
import moxy.MvpView

/** The question whether to replace the cart's promo code with another. */
interface PromoConfirmationView : MvpView {
    fun onPromoChanged(promoCancelled: CartLine, promoNew: CartLine)
    fun onPromoRejected(inActivePromo: String, removePromo: String)
    fun onPromoConfirmed(activePromo: String)
}

class PromoConfirmationViewState : mvp.CommandViewState<PromoConfirmationView>(), PromoConfirmationView {
    /**
     * Both cart lines travel in one command, so the view never gets the new promo without the
     * cancelled one.
     */
    override fun onPromoChanged(promoCancelled: CartLine, promoNew: CartLine) = command("onPromoChanged", mvp.AddToEndSingle) { it.onPromoChanged(promoCancelled, promoNew) }
    override fun onPromoRejected(inActivePromo: String, removePromo: String) = command("onPromoRejected", mvp.OneExecution) { it.onPromoRejected(inActivePromo, removePromo) }
    override fun onPromoConfirmed(activePromo: String) = command("onPromoConfirmed", mvp.OneExecution) { it.onPromoConfirmed(activePromo) }
}
