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
import mvp.AddToEndSingle as AddToEndSingleS
import mvp.OneExecution as OneExecutionS

/** The current order screen. */
interface OrderView : MvpView {
    @AddToEndSingle fun setLoading(value: Boolean)
    @AddToEndSingle fun showOrder(order: Order, products: List<OrderProductModel>, appRatePossible: Boolean)
    @AddToEndSingle fun showGifts(gifts: List<OrderProductModel>)
    @AddToEndSingle fun showAdditionalProducts(products: List<ProductAdditional>)
    @AddToEndSingle fun showBonusesAndDiscount(allDiscount: Float?, bonusesGained: Float?, order: Order)
    @AddToEndSingle fun showStatuses(statusTitle: String, statusId: Int, statuses: List<Order.StatusItem>)
    @AddToEndSingle fun showOrderStatusHidden()
    @AddToEndSingle fun setMapVisible(isShow: Boolean)
    @AddToEndSingle fun showPoint(kind: CourierRoute.Kind, point: OsmRoute.Point)
    @AddToEndSingle fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, kind: CourierRoute.Kind)
    @AddToEndSingle fun setCourierLate(isLate: Boolean)
    @AddToEndSingle fun showNotificationState(state: NotificationState)
    @AddToEndSingle fun disableConfirmButton()
    @OneExecution fun onDeliveryTypeChanged(deliveryType: String)
    @OneExecution fun showEnablePushDialog()
    @OneExecution fun showUpdateDialog()
    @OneExecution fun startCloudTips(orderId: Int, info: Order.TipsInfo)
    @OneExecution fun showTips(orderId: Int, types: List<PaymentTypeModel>)
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>)
    @OneExecution fun onRouterBack()
    @OneExecution fun showSelfCarError()
    @OneExecution fun showCartError(error: Throwable)
    @OneExecution fun showError(message: String?)
}

class OrderViewState : CommandViewState<OrderView>(), OrderView {
    override fun setLoading(value: Boolean) = command("setLoading", AddToEndSingleS) { it.setLoading(value) }
    override fun showOrder(order: Order, products: List<OrderProductModel>, appRatePossible: Boolean) =
        command("showOrder", AddToEndSingleS) { it.showOrder(order, products, appRatePossible) }
    override fun showGifts(gifts: List<OrderProductModel>) = command("showGifts", AddToEndSingleS) { it.showGifts(gifts) }
    override fun showAdditionalProducts(products: List<ProductAdditional>) =
        command("showAdditionalProducts", AddToEndSingleS) { it.showAdditionalProducts(products) }
    override fun showBonusesAndDiscount(allDiscount: Float?, bonusesGained: Float?, order: Order) =
        command("showBonusesAndDiscount", AddToEndSingleS) { it.showBonusesAndDiscount(allDiscount, bonusesGained, order) }
    override fun showStatuses(statusTitle: String, statusId: Int, statuses: List<Order.StatusItem>) =
        command("showStatuses", AddToEndSingleS) { it.showStatuses(statusTitle, statusId, statuses) }
    override fun showOrderStatusHidden() = command("showOrderStatusHidden", AddToEndSingleS) { it.showOrderStatusHidden() }
    override fun setMapVisible(isShow: Boolean) = command("setMapVisible", AddToEndSingleS) { it.setMapVisible(isShow) }
    override fun showPoint(kind: CourierRoute.Kind, point: OsmRoute.Point) = command("showPoint", AddToEndSingleS) { it.showPoint(kind, point) }
    override fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, kind: CourierRoute.Kind) =
        command("showRoute", AddToEndSingleS) { it.showRoute(track, route, points, kind) }
    override fun setCourierLate(isLate: Boolean) = command("setCourierLate", AddToEndSingleS) { it.setCourierLate(isLate) }
    override fun showNotificationState(state: NotificationState) =
        command("showNotificationState", AddToEndSingleS) { it.showNotificationState(state) }
    override fun disableConfirmButton() = command("disableConfirmButton", AddToEndSingleS) { it.disableConfirmButton() }
    override fun onDeliveryTypeChanged(deliveryType: String) = command("onDeliveryTypeChanged", OneExecutionS) { it.onDeliveryTypeChanged(deliveryType) }
    override fun showEnablePushDialog() = command("showEnablePushDialog", OneExecutionS) { it.showEnablePushDialog() }
    override fun showUpdateDialog() = command("showUpdateDialog", OneExecutionS) { it.showUpdateDialog() }
    override fun startCloudTips(orderId: Int, info: Order.TipsInfo) = command("startCloudTips", OneExecutionS) { it.startCloudTips(orderId, info) }
    override fun showTips(orderId: Int, types: List<PaymentTypeModel>) =
        command("showTips", OneExecutionS) { it.showTips(orderId, types) }
    override fun showStopList(stopList: List<DeliveryPointItem>) = command("showStopList", OneExecutionS) { it.showStopList(stopList) }
    override fun onRouterBack() = command("onRouterBack", OneExecutionS) { it.onRouterBack() }
    override fun showSelfCarError() = command("showSelfCarError", OneExecutionS) { it.showSelfCarError() }
    override fun showCartError(error: Throwable) = command("showCartError", OneExecutionS) { it.showCartError(error) }
    override fun showError(message: String?) = command("showError", OneExecutionS) { it.showError(message) }
}
