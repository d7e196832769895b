/*
 * Defines the order rating dialog's contract and its view state: the presenter calls the view
 * state, which records each call as a tagged command that runs on the dialog. Order info,
 * products, options and loaders use AddToEndSingle; the components dialog, the submission result
 * and messages use OneExecution.
 */
package contract

import entity.Order
import mvp.AddToEndSingle
import mvp.BaseView
import mvp.CommandViewState
import mvp.OneExecution
import rating.RatingItem
import java.util.ArrayList
import java.util.Date

/** The order rating dialog. */
interface RatingOrderRedesignView : BaseView {
    /**
     * orderCreationDate may be null, so the implementing dialog must handle a missing date.
     */
    fun showOrderInfo(orderCode: String, orderCreationDate: Date?, wasDelivery: Boolean)
    fun showComponentsDialog(componentsParentTitle: String, components: ArrayList<RatingItem>)
    fun showProducts(products: List<RatingItem>)
    /**
     * Receives the id of the order whose rating was sent.
     */
    fun onRatingSubmitted(orderId: Int)
    fun showLoading(show: Boolean)
    fun showOptions(options: List<Order.RatingOption>)
    fun setSubmitLoading(value: Boolean)
}

/**
 * Besides this interface's methods, it also overrides the four message and error methods that
 * BaseView declares, all as OneExecution commands.
 */
class RatingOrderRedesignViewState : CommandViewState<RatingOrderRedesignView>(), RatingOrderRedesignView {
    override fun showOrderInfo(orderCode: String, orderCreationDate: Date?, wasDelivery: Boolean) =
        command("showOrderInfo", AddToEndSingle) { it.showOrderInfo(orderCode, orderCreationDate, wasDelivery) }
    override fun showComponentsDialog(componentsParentTitle: String, components: ArrayList<RatingItem>) =
        command("showComponentsDialog", OneExecution) { it.showComponentsDialog(componentsParentTitle, components) }
    override fun showProducts(products: List<RatingItem>) = command("showProducts", AddToEndSingle) { it.showProducts(products) }
    override fun onRatingSubmitted(orderId: Int) = command("onRatingSubmitted", OneExecution) { it.onRatingSubmitted(orderId) }
    override fun showLoading(show: Boolean) = command("showLoading", AddToEndSingle) { it.showLoading(show) }
    override fun showOptions(options: List<Order.RatingOption>) = command("showOptions", AddToEndSingle) { it.showOptions(options) }
    override fun setSubmitLoading(value: Boolean) = command("setSubmitLoading", AddToEndSingle) { it.setSubmitLoading(value) }
    override fun showErrorMessage(error: String?) = command("showErrorMessage", OneExecution) { it.showErrorMessage(error) }
    override fun showDefaultError() = command("showDefaultError", OneExecution) { it.showDefaultError() }
    override fun showMessage(message: Int) = command("showMessage", OneExecution) { it.showMessage(message) }
    override fun showError(e: Throwable) = command("showError", OneExecution) { it.showError(e) }
}
