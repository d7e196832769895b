/*
 * Holds the presenter-to-view contract of the finished-order screen and its Moxy view state. Each
 * interface annotation matches the strategy its override passes, and tags equal method names.
 * Order, gifts, additionals, repeat chip and loading are replayed to a returning view, while
 * navigation, dialogs, the stop list and errors fire once.
 */
package view

import entity.Order
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.model.ProductAdditional
import stoplist.DeliveryPointItem
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

interface FinishedOrderView : MvpView {
    @OneExecution fun navigateBack()
    /**
     * One-execution: the dialog is not reopened when the view comes back.
     */
    @OneExecution fun showRatingDialog(orderId: Int, rating: Float)
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>)
    /**
     * Add-to-end-single: only the last order with its products is kept, so a recreated view
     * rebuilds from it.
     */
    @AddToEndSingle fun showOrder(data: Order, products: List<OrderProductModel>)
    /**
     * It takes no arguments, yet it is still kept for replay, so a recreated view sets the chip up
     * again.
     */
    @AddToEndSingle fun setupRepeatChip()
    @AddToEndSingle fun setLoading(value: Boolean)
    /**
     * Gifts and additionals have their own tags, so they are replayed separately from the order.
     */
    @AddToEndSingle fun showGifts(gifts: List<OrderProductModel>)
    @AddToEndSingle fun setAdditionals(additionals: List<ProductAdditional>)
    @OneExecution fun onOrderRepeated()
    /**
     * Opened once, so a view recreated after it does not start a second payment screen.
     */
    @OneExecution fun showOnlinePaymentScreen(orderId: Int, rating: Order.OrderRating?, comment: String, isPayment: Boolean)
    @OneExecution fun showError(e: Throwable)
    /**
     * One-execution, so a rotated screen shows no second cancel dialog.
     */
    @OneExecution fun showCancelDialog(orderId: Int, finalPrice: Float, contacts: String, isOrderCanceled: Boolean)
}

class FinishedOrderViewState : CommandViewState<FinishedOrderView>(), FinishedOrderView {
    override fun navigateBack() = command("navigateBack", OneExecutionStrategy) { it.navigateBack() }
    override fun showRatingDialog(orderId: Int, rating: Float) = command("showRatingDialog", OneExecutionStrategy) { it.showRatingDialog(orderId, rating) }
    override fun showStopList(stopList: List<DeliveryPointItem>) = command("showStopList", OneExecutionStrategy) { it.showStopList(stopList) }
    override fun showOrder(data: Order, products: List<OrderProductModel>) = command("showOrder", AddToEndSingleStrategy) { it.showOrder(data, products) }
    override fun setupRepeatChip() = command("setupRepeatChip", AddToEndSingleStrategy) { it.setupRepeatChip() }
    override fun setLoading(value: Boolean) = command("setLoading", AddToEndSingleStrategy) { it.setLoading(value) }
    override fun showGifts(gifts: List<OrderProductModel>) = command("showGifts", AddToEndSingleStrategy) { it.showGifts(gifts) }
    override fun setAdditionals(additionals: List<ProductAdditional>) = command("setAdditionals", AddToEndSingleStrategy) { it.setAdditionals(additionals) }
    override fun onOrderRepeated() = command("onOrderRepeated", OneExecutionStrategy) { it.onOrderRepeated() }
    override fun showOnlinePaymentScreen(orderId: Int, rating: Order.OrderRating?, comment: String, isPayment: Boolean) =
        command("showOnlinePaymentScreen", OneExecutionStrategy) { it.showOnlinePaymentScreen(orderId, rating, comment, isPayment) }
    override fun showError(e: Throwable) = command("showError", OneExecutionStrategy) { it.showError(e) }
    override fun showCancelDialog(orderId: Int, finalPrice: Float, contacts: String, isOrderCanceled: Boolean) =
        command("showCancelDialog", OneExecutionStrategy) { it.showCancelDialog(orderId, finalPrice, contacts, isOrderCanceled) }
}
