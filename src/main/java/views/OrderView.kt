/*
 * Declares the current-order screen and a view state that records each call as a tagged command.
 * The order, gifts, additional products, bonuses, statuses, map, route, courier lateness,
 * notification state and the disabled confirm button are kept with AddToEndSingle, so a
 * re-attached view is rebuilt from the latest of each. Dialogs, navigation back, tips, the stop
 * list, delivery-type changes and errors run once with OneExecution. Every annotation on the
 * interface is mirrored by the strategy the view state passes.
 */
package views

import entity.Order
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import response.CourierRoute
import response.OsmRoute
import ru.obterel.android.model.NotificationState
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.model.ProductAdditional
import stoplist.DeliveryPointItem
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The current order screen. */
interface OrderView : MvpView {
    @AddToEndSingle fun setLoading(value: Boolean)
    /**
     * The order, its product models and the app-rating flag go in one command, so they are always
     * recorded together.
     */
    @AddToEndSingle fun showOrder(order: Order, products: List<OrderProductModel>, appRatePossible: Boolean)
    @AddToEndSingle fun showGifts(gifts: List<OrderProductModel>)
    @AddToEndSingle fun showAdditionalProducts(products: List<ProductAdditional>)
    /**
     * Both amounts are nullable Floats and are sent with the whole order. The view must handle a
     * missing discount or a missing bonus amount.
     */
    @AddToEndSingle fun showBonusesAndDiscount(allDiscount: Float?, bonusesGained: Float?, order: Order)
    /**
     * The title and id of the current status go with the full status list in one command.
     */
    @AddToEndSingle fun showStatuses(statusTitle: String, statusId: Int, statuses: List<Order.StatusItem>)
    /**
     * Takes no argument and is kept, under its own tag, separately from showStatuses.
     */
    @AddToEndSingle fun showOrderStatusHidden()
    @AddToEndSingle fun setMapVisible(isShow: Boolean)
    /**
     * showPoint and showRoute each have their own tag, so the latest point and the latest route
     * are kept independently.
     */
    @AddToEndSingle fun showPoint(kind: CourierRoute.Kind, point: OsmRoute.Point)
    @AddToEndSingle fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, kind: CourierRoute.Kind)
    @AddToEndSingle fun setCourierLate(isLate: Boolean)
    @AddToEndSingle fun showNotificationState(state: NotificationState)
    /**
     * Takes no argument and is kept. No method in this interface enables the button again.
     */
    @AddToEndSingle fun disableConfirmButton()
    @OneExecution fun onDeliveryTypeChanged(deliveryType: String)
    @OneExecution fun showEnablePushDialog()
    @OneExecution fun showUpdateDialog()
    /**
     * Gets the order id with its tips info and runs once, as does showTips, which gets the order
     * id with the payment types.
     */
    @OneExecution fun startCloudTips(orderId: Int, info: Order.TipsInfo)
    @OneExecution fun showTips(orderId: Int, types: List<PaymentTypeModel>)
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>)
    @OneExecution fun onRouterBack()
    @OneExecution fun showSelfCarError()
    /**
     * showCartError takes a Throwable, while showError takes a nullable message string. They are
     * separate methods with separate tags.
     */
    @OneExecution fun showCartError(error: Throwable)
    @OneExecution fun showError(message: String?)
}

/**
 * Each override passes the mvp alias matching the annotation on the interface method of the same
 * name, under a tag equal to that name.
 */
class OrderViewState : CommandViewState<OrderView>(), OrderView {
    override fun setLoading(value: Boolean) = command("setLoading", AddToEndSingleStrategy) { it.setLoading(value) }
    override fun showOrder(order: Order, products: List<OrderProductModel>, appRatePossible: Boolean) =
        command("showOrder", AddToEndSingleStrategy) { it.showOrder(order, products, appRatePossible) }
    override fun showGifts(gifts: List<OrderProductModel>) = command("showGifts", AddToEndSingleStrategy) { it.showGifts(gifts) }
    override fun showAdditionalProducts(products: List<ProductAdditional>) =
        command("showAdditionalProducts", AddToEndSingleStrategy) { it.showAdditionalProducts(products) }
    override fun showBonusesAndDiscount(allDiscount: Float?, bonusesGained: Float?, order: Order) =
        command("showBonusesAndDiscount", AddToEndSingleStrategy) { it.showBonusesAndDiscount(allDiscount, bonusesGained, order) }
    override fun showStatuses(statusTitle: String, statusId: Int, statuses: List<Order.StatusItem>) =
        command("showStatuses", AddToEndSingleStrategy) { it.showStatuses(statusTitle, statusId, statuses) }
    override fun showOrderStatusHidden() = command("showOrderStatusHidden", AddToEndSingleStrategy) { it.showOrderStatusHidden() }
    override fun setMapVisible(isShow: Boolean) = command("setMapVisible", AddToEndSingleStrategy) { it.setMapVisible(isShow) }
    override fun showPoint(kind: CourierRoute.Kind, point: OsmRoute.Point) = command("showPoint", AddToEndSingleStrategy) { it.showPoint(kind, point) }
    override fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, kind: CourierRoute.Kind) =
        command("showRoute", AddToEndSingleStrategy) { it.showRoute(track, route, points, kind) }
    override fun setCourierLate(isLate: Boolean) = command("setCourierLate", AddToEndSingleStrategy) { it.setCourierLate(isLate) }
    override fun showNotificationState(state: NotificationState) =
        command("showNotificationState", AddToEndSingleStrategy) { it.showNotificationState(state) }
    override fun disableConfirmButton() = command("disableConfirmButton", AddToEndSingleStrategy) { it.disableConfirmButton() }
    override fun onDeliveryTypeChanged(deliveryType: String) = command("onDeliveryTypeChanged", OneExecutionStrategy) { it.onDeliveryTypeChanged(deliveryType) }
    override fun showEnablePushDialog() = command("showEnablePushDialog", OneExecutionStrategy) { it.showEnablePushDialog() }
    override fun showUpdateDialog() = command("showUpdateDialog", OneExecutionStrategy) { it.showUpdateDialog() }
    override fun startCloudTips(orderId: Int, info: Order.TipsInfo) = command("startCloudTips", OneExecutionStrategy) { it.startCloudTips(orderId, info) }
    override fun showTips(orderId: Int, types: List<PaymentTypeModel>) =
        command("showTips", OneExecutionStrategy) { it.showTips(orderId, types) }
    override fun showStopList(stopList: List<DeliveryPointItem>) = command("showStopList", OneExecutionStrategy) { it.showStopList(stopList) }
    /**
     * Runs once, so navigating back is never repeated on a view that attaches later.
     */
    override fun onRouterBack() = command("onRouterBack", OneExecutionStrategy) { it.onRouterBack() }
    override fun showSelfCarError() = command("showSelfCarError", OneExecutionStrategy) { it.showSelfCarError() }
    override fun showCartError(error: Throwable) = command("showCartError", OneExecutionStrategy) { it.showCartError(error) }
    override fun showError(message: String?) = command("showError", OneExecutionStrategy) { it.showError(message) }
}
