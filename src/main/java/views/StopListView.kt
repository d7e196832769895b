/*
 * Carries the stop list dialog from presenter to view. StopListViewState wraps each call in a
 * command and relays it. The three list-showing forms (message, approval and plain stop items) and
 * the progress flag are AddToEndSingle, while closing and both error forms are OneExecution.
 */
package views

import models.CartItem
import models.StopListMessage
import moxy.MvpView

/** The stop list: cart lines the kitchen cannot make as ordered, or a change of ingredients to approve. */
interface StopListView : MvpView {
    fun showMessage(items: List<CartItem>, message: StopListMessage)
    fun showApproval(items: List<CartItem>, title: String, okText: String, cancelText: String)
    fun showStopItems(items: List<CartItem>)
    fun setProgressVisible(value: Boolean)
    fun closeWithResult(isNavigateToMenu: Boolean)
    fun showError(e: Throwable)
    fun showDefaultError()
}

class StopListViewState : mvp.CommandViewState<StopListView>(), StopListView {
    /**
     * These three commands share the tag "show", while every other command here is tagged with its
     * own method name.
     */
    override fun showMessage(items: List<CartItem>, message: StopListMessage) = command("show", mvp.AddToEndSingle) { it.showMessage(items, message) }
    override fun showApproval(items: List<CartItem>, title: String, okText: String, cancelText: String) = command("show", mvp.AddToEndSingle) { it.showApproval(items, title, okText, cancelText) }
    override fun showStopItems(items: List<CartItem>) = command("show", mvp.AddToEndSingle) { it.showStopItems(items) }
    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", mvp.AddToEndSingle) { it.setProgressVisible(value) }
    /**
     * isNavigateToMenu travels with the close in the same command.
     */
    override fun closeWithResult(isNavigateToMenu: Boolean) = command("closeWithResult", mvp.OneExecution) { it.closeWithResult(isNavigateToMenu) }
    override fun showError(e: Throwable) = command("showError", mvp.OneExecution) { it.showError(e) }
    override fun showDefaultError() = command("showDefaultError", mvp.OneExecution) { it.showDefaultError() }
}
