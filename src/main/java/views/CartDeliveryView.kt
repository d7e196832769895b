/*
 * Lists every request the cart screen's presenter can make and records each one as a tagged
 * command in CartDeliveryViewState. Each override wraps the call in a command whose tag is the
 * method's own name. Lasting screen state, such as the cart, item lists, promo events,
 * recommendations and the loading and empty flags, uses the AddToEndSingle strategy. One-off
 * actions, such as dialogs, opening checkout, messages, errors and clearing the promo input, use
 * OneExecution. To add a method, declare it here and add a matching override with its own tag.
 */
package views

import model.CatalogItemModel
import models.Cart
import models.CartGroup
import moxy.MvpView
import promo.PromoEventModel

/** The cart screen. */
interface CartDeliveryView : MvpView {
    fun openCheckout()
    /**
     * itemId may be null, and it travels with the list in the same command under one tag, so the
     * two are never recorded apart.
     */
    fun showCartItems(items: List<Any>, itemId: Int?)
    fun showAdditionalProductConfirmation(items: List<CartGroup>)
    fun showPromoApplyResult(isSuccess: Boolean)
    fun showPromoApplyError()
    fun showPromoEvents(promoEvents: List<PromoEventModel>)
    fun showRecommendedProducts(items: List<CatalogItemModel>)
    fun showCart(cart: Cart)
    fun showLoading(value: Boolean)
    fun showEmptyCart(value: Boolean)
    fun showAdditionalGroups(items: List<CartGroup>)
    fun showClearCartDialog()
    fun updateRecommendedProduct(productId: Int)
    fun showDialogPromoEvent(promoEvent: PromoEventModel)
    fun showPromoConfirmation(promo: String, inActivePromo: String)
    fun showAmountError(messageRes: Int, amount: String)
    fun showMessage(messageRes: Int)
    fun showError(e: Throwable)
    fun clearPromoCodeInput()
    /**
     * Has an empty default body, so a screen that doesn't care about this event needn't implement
     * it.
     */
    fun onCartNotEmpty() {}
}

class CartDeliveryViewState : mvp.CommandViewState<CartDeliveryView>(), CartDeliveryView {
    override fun openCheckout() = command("openCheckout", mvp.OneExecution) { it.openCheckout() }
    /**
     * Kept as lasting state rather than a one-off, unlike showAdditionalProductConfirmation just
     * below, which shows the same kind of list as a single prompt.
     */
    override fun showCartItems(items: List<Any>, itemId: Int?) = command("showCartItems", mvp.AddToEndSingle) { it.showCartItems(items, itemId) }
    override fun showAdditionalProductConfirmation(items: List<CartGroup>) = command("showAdditionalProductConfirmation", mvp.OneExecution) { it.showAdditionalProductConfirmation(items) }
    override fun showPromoApplyResult(isSuccess: Boolean) = command("showPromoApplyResult", mvp.AddToEndSingle) { it.showPromoApplyResult(isSuccess) }
    override fun showPromoApplyError() = command("showPromoApplyError", mvp.OneExecution) { it.showPromoApplyError() }
    override fun showPromoEvents(promoEvents: List<PromoEventModel>) = command("showPromoEvents", mvp.AddToEndSingle) { it.showPromoEvents(promoEvents) }
    override fun showRecommendedProducts(items: List<CatalogItemModel>) = command("showRecommendedProducts", mvp.AddToEndSingle) { it.showRecommendedProducts(items) }
    override fun showCart(cart: Cart) = command("showCart", mvp.AddToEndSingle) { it.showCart(cart) }
    /**
     * The flag is passed as a value, so one tag covers both showing and hiding. The last value
     * recorded is the one that describes the screen.
     */
    override fun showLoading(value: Boolean) = command("showLoading", mvp.AddToEndSingle) { it.showLoading(value) }
    override fun showEmptyCart(value: Boolean) = command("showEmptyCart", mvp.AddToEndSingle) { it.showEmptyCart(value) }
    override fun showAdditionalGroups(items: List<CartGroup>) = command("showAdditionalGroups", mvp.AddToEndSingle) { it.showAdditionalGroups(items) }
    override fun showClearCartDialog() = command("showClearCartDialog", mvp.OneExecution) { it.showClearCartDialog() }
    /**
     * Only the product id is sent, as a one-off. The view must find and redraw that product within
     * the recommendations it already shows.
     */
    override fun updateRecommendedProduct(productId: Int) = command("updateRecommendedProduct", mvp.OneExecution) { it.updateRecommendedProduct(productId) }
    override fun showDialogPromoEvent(promoEvent: PromoEventModel) = command("showDialogPromoEvent", mvp.OneExecution) { it.showDialogPromoEvent(promoEvent) }
    override fun showPromoConfirmation(promo: String, inActivePromo: String) = command("showPromoConfirmation", mvp.OneExecution) { it.showPromoConfirmation(promo, inActivePromo) }
    override fun showAmountError(messageRes: Int, amount: String) = command("showAmountError", mvp.OneExecution) { it.showAmountError(messageRes, amount) }
    override fun showMessage(messageRes: Int) = command("showMessage", mvp.OneExecution) { it.showMessage(messageRes) }
    override fun showError(e: Throwable) = command("showError", mvp.OneExecution) { it.showError(e) }
    override fun clearPromoCodeInput() = command("clearPromoCodeInput", mvp.OneExecution) { it.clearPromoCodeInput() }
    /**
     * Overrides the interface's empty default. The call becomes a recorded command instead of
     * doing nothing, and it reaches only views that override onCartNotEmpty themselves.
     */
    override fun onCartNotEmpty() = command("onCartNotEmpty", mvp.OneExecution) { it.onCartNotEmpty() }
}
