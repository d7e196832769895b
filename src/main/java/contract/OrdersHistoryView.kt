/*
 * Defines the order history screen's MVP contract: the view interface lists what the presenter can
 * ask of the screen, and OrdersHistoryViewState stands between them, turning each call into a
 * command with a tag and a strategy. One-off events such as navigation, errors, scrolling and
 * removing an order use OneExecution; screen state such as visibility flags, the order list and
 * loaders uses AddToEndSingle.
 */
package contract

import entity.Order
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import stoplist.DeliveryPointItem
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/**
 * Strategies here are marked with Moxy's annotation aliases, while the view state below passes its
 * own strategies from the mvp package under the same names, so keep the two in step when changing
 * either.
 */
interface OrdersHistoryView : MvpView {
    @OneExecution fun navigateBack()
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>)
    @AddToEndSingle fun setBannerVisible(value: Boolean)
    @AddToEndSingle fun setHeaderVisible(value: Boolean)
    @AddToEndSingle fun setErrorVisible(value: Boolean)
    @AddToEndSingle fun showEmptyLayout()
    @AddToEndSingle fun showOrders(list: List<Order>)
    @OneExecution fun removeOrder(orderIndex: Int)
    @AddToEndSingle fun setScrollListenerEnabled(isAdd: Boolean)
    @OneExecution fun showCartUpdated()
    @OneExecution fun scrollToPosition(position: Int)
    @AddToEndSingle fun setPageLoading(value: Boolean)
    @AddToEndSingle fun setRepeatProgress(value: Boolean)
    @OneExecution fun showError(e: Throwable)
}

/**
 * Each override forwards to command with a tag and a strategy; the lambda runs the same method,
 * with the captured arguments, on the attached view.
 */
class OrdersHistoryViewState : CommandViewState<OrdersHistoryView>(), OrdersHistoryView {
    override fun navigateBack() = command("navigateBack", OneExecutionStrategy) { it.navigateBack() }
    override fun showStopList(stopList: List<DeliveryPointItem>) = command("showStopList", OneExecutionStrategy) { it.showStopList(stopList) }
    override fun setBannerVisible(value: Boolean) = command("setBannerVisible", AddToEndSingleStrategy) { it.setBannerVisible(value) }
    override fun setHeaderVisible(value: Boolean) = command("setHeaderVisible", AddToEndSingleStrategy) { it.setHeaderVisible(value) }
    override fun setErrorVisible(value: Boolean) = command("setErrorVisible", AddToEndSingleStrategy) { it.setErrorVisible(value) }
    override fun showEmptyLayout() = command("showOrders", AddToEndSingleStrategy) { it.showEmptyLayout() }
    override fun showOrders(list: List<Order>) = command("showOrders", AddToEndSingleStrategy) { it.showOrders(list) }
    override fun removeOrder(orderIndex: Int) = command("removeOrder", OneExecutionStrategy) { it.removeOrder(orderIndex) }
    override fun setScrollListenerEnabled(isAdd: Boolean) = command("setScrollListenerEnabled", AddToEndSingleStrategy) { it.setScrollListenerEnabled(isAdd) }
    override fun showCartUpdated() = command("showCartUpdated", OneExecutionStrategy) { it.showCartUpdated() }
    override fun scrollToPosition(position: Int) = command("scrollToPosition", OneExecutionStrategy) { it.scrollToPosition(position) }
    override fun setPageLoading(value: Boolean) = command("setPageLoading", AddToEndSingleStrategy) { it.setPageLoading(value) }
    override fun setRepeatProgress(value: Boolean) = command("setRepeatProgress", AddToEndSingleStrategy) { it.setRepeatProgress(value) }
    override fun showError(e: Throwable) = command("showError", OneExecutionStrategy) { it.showError(e) }
}
