/*
 * Declares the contract of the cart's additions dialog, and a view state that records each call as
 * a command tagged with the method's name. The view state then forwards each command to the
 * attached dialog, except for getItemCount, which it never records.
 */
package views

import additionals.AdditionalGroup
import moxy.MvpView

/** The cart's additions dialog: groups of additions with counters. */
interface CartDeliveryAdditionalView : MvpView {
    fun showItems(items: List<AdditionalGroup>)
    /** [updateIndex] is the group's position, then the item's position in it. */
    fun updateItems(updateIndex: List<Int>)
    fun close()
    fun setLoading(value: Boolean)
    fun updateSubmitState()
    fun showError(e: Throwable)
    /**
     * Defaults to 0, and the view state doesn't override it. Asking the view state therefore
     * always returns 0 without consulting any dialog.
     */
    fun getItemCount(): Int = 0
}

class CartDeliveryAdditionalViewState : mvp.CommandViewState<CartDeliveryAdditionalView>(), CartDeliveryAdditionalView {
    override fun showItems(items: List<AdditionalGroup>) = command("showItems", mvp.AddToEndSingle) { it.showItems(items) }
    override fun updateItems(updateIndex: List<Int>) = command("updateItems", mvp.OneExecution) { it.updateItems(updateIndex) }
    override fun close() = command("close", mvp.OneExecution) { it.close() }
    override fun setLoading(value: Boolean) = command("setLoading", mvp.AddToEndSingle) { it.setLoading(value) }
    override fun updateSubmitState() = command("updateSubmitState", mvp.AddToEndSingle) { it.updateSubmitState() }
    override fun showError(e: Throwable) = command("showError", mvp.OneExecution) { it.showError(e) }
}
