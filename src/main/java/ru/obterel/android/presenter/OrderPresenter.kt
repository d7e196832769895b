package ru.obterel.android.presenter

import cart.RepeatOrderUseCase
import views.OrderView
import routing.CourierRouteUseCase
import routing.OsmRouteUseCase
import orders.GetCurrentOrderUseCase
import orders.OrderSubject as OrdersSubject
import orders.SendSelfCarArrivedUseCase
import domain.GetSettingsUseCase
import delivery.AddressChangeType
import model.Department as CafeInfo
import models.CartGroup
import response.CourierRoute
import entity.Order
import entity.OrderItemsResult
import response.OsmRoute as Route
import updates.UpdateDialog
import settings.Settings
import ru.obterel.android.model.NotificationState
import ru.obterel.android.model.OrderProductModel as ProductItem
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import moxy.InjectViewState
import mapping.AdditionalsMapper
import mappers.PaymentMapper
import mapping.ProductMapper
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.fragment.OrderFragmentRemake
import statuses.OrderStatusCode
import analytics.AnalyticsEvent
import analytics.AnalyticsUtility
import stoplist.DeliveryPointMapper
import departments.DepartmentsInfoUseCase
import usecase.UseCaseCallback
import javax.inject.Inject

/**
 * Presenter for the order screen. It loads the order, keeps it current through a subscription, and
 * shows the order's products, statuses and push prompts. While the order is with a courier or
 * waiting for pickup, it also draws the courier's route or the cafe on a map.
 */
@InjectViewState
class OrderPresenter @Inject constructor(
        private val analyticsUtility: AnalyticsUtility,
        private val appCache: AppCache,
        private val currentOrder: GetCurrentOrderUseCase,
        private val courierRouteUseCase: CourierRouteUseCase,
        private val getDepartmentsInfoUseCase: DepartmentsInfoUseCase,
        private val sendSelfCarArrivedUseCase: SendSelfCarArrivedUseCase,
        private val osmRouteUseCase: OsmRouteUseCase,
        private val paymentMapper: PaymentMapper,
        private val productMapper: ProductMapper,
        private val additionalMapper: AdditionalsMapper,
        private val getSettingsUseCase: GetSettingsUseCase,
        private val repeatUseCase: RepeatOrderUseCase,
        private val ordersSubject: OrdersSubject
) : BasePresenter<OrderView>() {

    /**
     * Set by setOrderIdAndPush before the view attaches, or by the first order that loads;
     * withOrderId fetches the current order only while this is still null.
     */
    private var orderId: Int? = null
    /**
     * Latest status flagged isCurrent; loadCourierRoute refuses to run unless its id is the
     * courier code.
     */
    private var currentStatus: Order.StatusItem? = null
    /**
     * repeatOrder, onTipsClicked, getOrderNumber and loadCafeForOrder throw if they are called
     * before the first order arrives.
     */
    private lateinit var order: Order

    private var routeDisposable: Disposable? = null
    /**
     * Kept apart from the shared composite so cancelSubscription can end only the order updates
     * once the order is finished.
     */
    private var subscriptionDisposable: Disposable? = null

    /**
     * Stays false until enableUpdates; both map loaders return at once while it is false, so
     * statuses still show but the map stays untouched.
     */
    private var started = false
    /**
     * Sent with every courier route request and set to one past the latest track point's time
     * after each non-empty track.
     */
    private var lastRouteTime = 0L
    /**
     * Newest courier point from the previous response, used both to join the old position to the
     * new one and to judge lateness.
     */
    private var lastRoutePoint: CourierRoute.Point? = null

    private var pushNotificationsEnabled = false
    /**
     * True when the screen was opened with the Int.MIN_VALUE id; with push enabled it makes
     * applySettings show the update dialog.
     */
    private var hasNoOrderId = false

    /**
     * Every emission for this id runs through onOrderLoaded; an error only clears loading and
     * shows the message, with no retry.
     */
    private fun initSubscribeToOrder(orderId: Int) {
        ordersSubject.subscribe(object : Observer<Order> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
                subscriptionDisposable = d
            }

            override fun onNext(order: Order) {
                onOrderLoaded(order)
            }

            override fun onError(e: Throwable) {
                viewState.setLoading(false)
                viewState.showError(e.message)
            }

        }, orderId)
    }

    /**
     * Products are shown for finished orders too, but a finished order cancels further updates and
     * hides the status block. The delivery-date push prompt is considered only while the order is
     * active and push is off.
     */
    private fun onOrderLoaded(order: Order) {
        this.order = order
        orderId = order.id

        showProducts(order)

        if (order.isFinished) {
            cancelSubscription()
            viewState.showOrderStatusHidden()
        } else {
            processOrderStatuses(order)
            if (!pushNotificationsEnabled) handleDeliveryDate(order.deliveryDate)
        }

        viewState.setLoading(false)
    }

    private fun showItems(list: List<CartGroup>?) {
        viewState.showAdditionalProducts(additionalMapper.mapCartGroups(list))
    }

    /**
     * Bonuses reach the view as null when the bonus system is disabled; the discount is always
     * passed.
     */
    private fun showTotal(order: Order) {
        val isEnabled = appCache.isBonusSystemEnabled()
        viewState.showBonusesAndDiscount(
                order.discount,
                if (isEnabled) order.bonuses else null,
                order
        )
    }

    private fun showProducts(order: Order) {
        this.order = order

        // Items whose isHidden is true are dropped, while a null isHidden keeps the item;
        // partition puts non-gifts first and gifts second.
        val (products, gifts) = order.items
                .filter { it.isHidden != true }
                .partition { !it.isGift }

        showTotal(order)
        viewState.showOrder(
                order,
                productMapper.map(products),
                appCache.shouldShowAppRate()
        )
        viewState.showGifts(expandGifts(gifts))
        showItems(order.cartGroups)
    }

    private fun processOrderStatuses(result: Order) {
        // Without a status list nothing about statuses or the map is shown or changed.
        val statuses = result.statuses ?: return

        // the most recent status marked as current
        currentStatus = statuses.listIterator(statuses.size)
                .let {
                    var currentStatus: Order.StatusItem? = null
                    while (it.hasPrevious()) {
                        val status = it.previous()
                        if (status.isCurrent) {
                            currentStatus = status
                            break
                        }
                    }

                    currentStatus
                }
        // The latest status fills in when none is current; with neither, the view gets an empty
        // title and id -1.
        viewState.showStatuses(
                currentStatus?.title
                        ?: result.latestStatus?.title
                        ?: "",
                currentStatus?.id
                        ?: result.latestStatus?.id
                        ?: -1,
                statuses
        )

        // Courier status loads the live route; a non-"delivery" order with the staffed status
        // shows the cafe instead; every other case hides the map.
        if (currentStatus?.id == OrderStatusCode.Value.STATUS_COURIER.code) {
            loadCourierRoute()
        } else if (result.deliveryType != "delivery"
                && currentStatus?.id == OrderStatusCode.Value.STATUS_STAFFED.code) {
            loadCafeForOrder(false)
        } else {
            viewState.setMapVisible(false)
        }
    }

    private fun openOrderScreen() {
        analyticsUtility.trackScreen(
                UpdateDialog::class.java.canonicalName,
                OrderFragmentRemake::class.java.canonicalName,
                false
        )
    }

    private fun trackUpdateAppBanner() {
        analyticsUtility.sendEvent(
                AnalyticsEvent.UPDATE_APP, mapOf(
                "viewType" to "BANNER",
                "source_screen_name" to (OrderFragmentRemake::class.java.canonicalName ?: "")
        )
        )
    }

    /**
     * Compares the stored point's time with the server time minus the stale threshold; does
     * nothing until some point has been stored.
     */
    private fun checkCourierLate(now: Long) {
        lastRoutePoint?.let {
            viewState.setCourierLate(it.time!! < now - CourierPositionPresenter.STALE_THRESHOLD_SEC)
        }
    }

    /**
     * Push enabled gives Enabled; push off but app rating due gives Warning; otherwise the state
     * stays Hidden.
     */
    private fun applySettings(settings: Settings) {
        var state: NotificationState = NotificationState.Hidden

        if (settings.isPushEnabled()) {
            state = NotificationState.Enabled

            if (hasNoOrderId) {
                viewState.showUpdateDialog()
                openOrderScreen()
            }
        } else if (appCache.shouldShowAppRate()) {
            state = NotificationState.Warning
        }

        viewState.showNotificationState(state)
    }

    private fun cancelSubscription() {
        subscriptionDisposable?.dispose()
        subscriptionDisposable = null
    }

    /**
     * Settings and the order subscription are started independently, so either may complete first.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        loadSettings()
        withOrderId(::initSubscribeToOrder)
    }

    /**
     * The first known delivery date stores a day 30 days later. For example, a delivery on day 1
     * stores day 31, and a later order delivered on day 32 shows the enable-push dialog once.
     * After that, showing is disabled.
     */
    private fun handleDeliveryDate(result: Date?) {
        if (result == null) return

        val date = appCache.notificationDay
        if (date == null) {
            val calendar = Calendar.getInstance()
            calendar.time = result
            calendar.add(Calendar.DATE, 30)
            appCache.setNotificationDay(calendar.time)
        } else if (result.after(date) && appCache.isPossibleShowNotification()) {
            viewState.showEnablePushDialog()
            appCache.disableShowNotification()
        }
    }

    private fun loadSettings() {
        getSettingsUseCase.execute(object : UseCaseCallback<Settings> {
            override fun onSuccess(result: Settings) = applySettings(result)
            override fun onError(error: Throwable) = viewState.showError(error.message)
        }, null)
    }

    /**
     * The city id is parsed from text, so a non-numeric value sends null. If several departments
     * match storeId the last one wins; if none match, the map is left as it was.
     */
    private fun loadCafeForOrder(shouldEnableMap: Boolean) {
        if (!started) return

        getDepartmentsInfoUseCase.execute(object : UseCaseCallback<List<CafeInfo>> {
            override fun onSuccess(result: List<CafeInfo>) {
                var point: Route.Point? = null
                for (p in result) {
                    if (order.storeId == p.id) {
                        point = Route.Point(p.lat, p.lon)
                    }
                }

                point?.let {
                    viewState.showPoint(CourierRoute.Kind.CAFE, it)
                    viewState.setMapVisible(true)
                }
            }

            override fun onError(error: Throwable) = Unit
        }, order.cityId?.toIntOrNull())
    }

    private fun loadCourierRoute() {
        if (!started) return
        if (currentStatus?.id != OrderStatusCode.Value.STATUS_COURIER.code) return

        courierRouteUseCase.execute(object : UseCaseCallback<CourierRoute> {
            override fun onSuccess(result: CourierRoute) {
                val stops = result.stops
                // No stops means the courier route is over: the map is hidden and the late flag
                // cleared.
                if (stops.isEmpty()) {
                    viewState.setMapVisible(false)
                    viewState.setCourierLate(false)
                    routeDisposable?.let { if (!it.isDisposed) it.dispose() }
                    return
                }

                val len = result.track.size
                // With stops but no new track points, only lateness is rechecked and
                // lastRoutePoint stays unchanged.
                if (len == 0) {
                    checkCourierLate(result.serverTime)
                    return
                }

                val curLoc = result.track[len - 1]
                val track = ArrayList<Route.Point>()

                // a previous point is drawn only if it is at most 122 seconds older than the current one
                val last = lastRoutePoint
                // With the current point at time 1000, a previous point at 900 is kept because 878
                // < 900, while one at 870 is not. The stored point is tried first, then the
                // second-to-last point of this response.
                if (last != null && curLoc.time!! - 122 < last.time!!) {
                    track.add(Route.Point(last.lat, last.lon))
                } else if (len > 1 && curLoc.time!! - 122 < result.track[len - 2].time!!) {
                    track.add(Route.Point(result.track[len - 2].lat, result.track[len - 2].lon))
                }

                track.add(Route.Point(curLoc.lat, curLoc.lon))

                // The requested route runs from the courier's current position through each stop
                // in the given order.
                val route = ArrayList<Route.Point>(stops.size + 1)
                route.add(Route.Point(curLoc.lat, curLoc.lon))

                for (stop in stops) {
                    route.add(Route.Point(stop!!.lat, stop.lon))
                }

                lastRoutePoint = curLoc
                // Adding one is what moves the next request past the point just shown.
                lastRouteTime = curLoc.time!! + 1

                checkCourierLate(result.serverTime)

                requestRoute(osmRouteUseCase.baseUrl, result.kind, track, route)
            }

            override fun onError(error: Throwable) = Unit
        }, lastRouteTime)
    }

    /**
     * A gift with quantity 3 becomes three identical entries before mapping; a quantity that
     * converts to zero or less adds none.
     */
    private fun expandGifts(gifts: List<Order.OrderItem>): List<ProductItem> {
        val expanded = ArrayList<Order.OrderItem>()
        for (g in gifts) {
            for (i in 0 until g.quantity.toInt()) {
                expanded.add(g)
            }
        }
        return productMapper.map(expanded)
    }

    /**
     * The fetched order is stored along with its id, so members that read order work even before
     * the subscription emits; a failed fetch only clears loading.
     */
    private fun withOrderId(action: (id: Int) -> Unit) {
        viewState.setLoading(true)

        val id = orderId
        if (id != null) {
            action(id)
        } else {
            currentOrder.execute(object : UseCaseCallback<Order>{
                override fun onSuccess(result: Order) {
                    orderId = result.id
                    order = result
                    action(result.id)
                }

                override fun onError(error: Throwable) {
                    viewState.setLoading(false)
                }

            }, null)
        }
    }

    /**
     * A track of exactly one point becomes a Route directly, without asking the route service. Any
     * other size is first routed by the service, and drawRoute gets that result.
     */
    private fun requestRoute(
            baseUrl: String?,
            kind: CourierRoute.Kind,
            routePoints: List<Route.Point>,
            requestPoints: List<Route.Point>
    ) {
        if (routePoints.size != 1) {
            osmRouteUseCase.execute(object : UseCaseCallback<Route> {
                override fun onSuccess(result: Route) =
                        drawRoute(baseUrl, kind, result, requestPoints)

                override fun onError(error: Throwable) = Unit

            }, OsmRouteUseCase.Params(baseUrl!!, routePoints))
            return
        }

        drawRoute(baseUrl, kind, Route(routePoints, listOf(0.0)), requestPoints)
    }

    /**
     * A second route request goes through the current position and stops. The view receives both
     * the track route and this result, and the map becomes visible only when that request
     * succeeds.
     */
    private fun drawRoute(
            baseUrl: String?,
            kind: CourierRoute.Kind,
            route: Route,
            requestPoints: List<Route.Point>
    ) {
        osmRouteUseCase.execute(object : UseCaseCallback<Route> {
            override fun onSuccess(result: Route) {
                viewState.showRoute(route, result, requestPoints, kind)
                viewState.setMapVisible(true)
            }

            override fun onError(error: Throwable) = Unit

        }, OsmRouteUseCase.Params(baseUrl!!, requestPoints))
    }

    /**
     * Does not load anything by itself; the map loaders run on the next order emission that
     * reaches processOrderStatuses.
     */
    fun enableUpdates() {
        started = true
    }

    /**
     * The analytics event is sent on every successful reply; a false result shows the same error
     * as a failed call.
     */
    fun onSelfCarArrived() {
        sendSelfCarArrivedUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                analyticsUtility.trackEvent(AnalyticsEvent.ORDER_SELF_CAR_ARRIVED)
                if (!result) viewState.showSelfCarError()
                else viewState.disableConfirmButton()
            }

            override fun onError(error: Throwable) = viewState.showSelfCarError()

        }, Unit)
    }

    fun onUpdateAppClicked() = trackUpdateAppBanner()

    /**
     * A non-empty item list from the result is shown as a stop list, and any successful reply then
     * navigates back.
     */
    fun repeatOrder(isReplaceCart: Boolean) {
        repeatUseCase.execute(object : UseCaseCallback<OrderItemsResult> {
            override fun onSuccess(model: OrderItemsResult) {
                model.items?.takeIf { it.isNotEmpty() }?.let { list ->
                    viewState.showStopList(list.map(DeliveryPointMapper::map))
                }
                viewState.onRouterBack()
            }

            override fun onError(e: Throwable) {
                viewState.showCartError(e)
            }

        }, RepeatOrderUseCase.RepeatOrderParams(
                isReplaceCart = isReplaceCart,
                orderId = order.id.toString(),
                addressChangeType = AddressChangeType.REMOVE
        ))
    }

    fun setOrderIdAndPush(id: Int, enabledPushNotification: Boolean) {
        // Int.MIN_VALUE marks "no id": orderId stays as it was and the flag is set instead.
        if (id != Int.MIN_VALUE) orderId = id
        else hasNoOrderId = true

        setPushNotificationsEnabled(enabledPushNotification)
    }

    fun onTipsClicked() {
        // A cloud tip takes priority; otherwise the tip screen is built from the mapped payment
        // types, which must not map to null.
        order.cloudTip?.let {
            viewState.startCloudTips(order.id, it)
            return
        }

        viewState.showTips(
                order.id,
                paymentMapper.map(order.tipsPaymentTypes)!!
        )
    }

    fun setPushNotificationsEnabled(enabled: Boolean) {
        this.pushNotificationsEnabled = enabled
    }

    fun getOrderNumber(): String = order.number
}
