/*
 * Shows a courier's live position and route on a map through the view state. After setOrderNumber
 * and start, loadInitial either fetches the current order or fetches the courier route. For an
 * order that is not "delivery", the order branch shows the cafe. startPolling then repeats the
 * route fetch every 30 seconds, delivering results on the main thread. Each route fetch stitches
 * the newest trail point to an earlier point, asks the OSM route use case for a path, then asks it
 * again for the path through the remaining points and draws both. The fields lastPoint and
 * lastRouteTime carry state from one fetch to the next, and started gates the route and department
 * loads.
 */
package ru.obterel.android.presenter

import views.CourierPositionView
import routing.CourierRouteUseCase
import routing.OsmRouteUseCase
import orders.GetCurrentOrderUseCase
import model.Department as CafeInfo
import response.CourierRoute
import javax.inject.Inject
import response.OsmRoute
import entity.Order
import usecase.UseCaseCallback
import background.IoSchedulers
import schedulers.MainThreadSchedulers
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import departments.GetDepartmentsInfoUseCase
import java.util.concurrent.TimeUnit

/**
 * Tracks courier position on map.
 */
@InjectViewState
class CourierPositionPresenter @Inject constructor(
    private val courierRouteUseCase: CourierRouteUseCase,
    private val getCurrentOrderUseCase: GetCurrentOrderUseCase,
    private val getDepartmentsInfoUseCase: GetDepartmentsInfoUseCase,
    private val osmRouteUseCase: OsmRouteUseCase
) : BasePresenter<CourierPositionView>() {

    /**
     * Read by loadInitial to choose between the order branch and the route branch, so it must be
     * set before start to take effect.
     */
    private var orderNumber: String? = null
    /**
     * Order from the last successful current-order load; loadDepartment matches its cafe id and
     * reads its department number.
     */
    private var order: Order? = null
    /**
     * Set by start; until then loadCourierRoute and loadDepartment return at once, so polling
     * started earlier does nothing.
     */
    private var started: Boolean = false
    /**
     * Newest trail point's time plus one, passed as the parameter of each courier-route request;
     * zero before the first success.
     */
    private var lastRouteTime: Long = 0
    /**
     * Newest trail point from the previous fetch, used to stitch the next trail and to judge
     * staleness.
     */
    private var lastPoint: CourierRoute.Point? = null
    private var pollDisposable: Disposable? = null

    /**
     * Must follow setOrderNumber, since orderNumber is only read here, through loadInitial.
     */
    fun start() {
        started = true
        loadInitial()
    }

    fun setOrderNumber(orderNumber: String?) {
        this.orderNumber = orderNumber
    }

    /**
     * Start periodic automatic refresh of courier route.
     *
     * Load route once every [POLL_INTERVAL_MS] milliseconds.
     */
    fun startPolling() {
        // Disposes any running interval first so repeated calls never leave two timers firing.
        stopPolling()

        // The interval fires immediately (initial delay 0) and then every 30000 ms, and each tick
        // reloads the route without a progress indicator.
        pollDisposable = Observable.interval(0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(IoSchedulers.io())
            .observeOn(MainThreadSchedulers.mainThread())
            .subscribe { loadCourierRoute(false) }
    }

    /**
     * Stop periodic automatic refresh.
     */
    fun stopPolling() {
        val poll = pollDisposable
        if (poll != null) {
            if (!poll.isDisposed) {
                poll.dispose()
                pollDisposable = null
            }
        }
    }

    private fun loadInitial() {
        // With an order number the order is loaded; without one the route is loaded with progress
        // shown.
        if (orderNumber != null) {
            loadCurrentOrder()
        } else {
            loadCourierRoute(true)
        }
    }

    private fun loadCurrentOrder() {
        getCurrentOrderUseCase.execute(object : UseCaseCallback<Order> {
            override fun onSuccess(order: Order) {
                viewState.showProgress(false)
                this@CourierPositionPresenter.order = order

                // Only non-delivery orders get the cafe shown; for "delivery" the title is still
                // set but no department load starts.
                if (order.deliveryType != "delivery") {
                    loadDepartment(true)
                }

                viewState.setTitleForDeliveryType(order.deliveryType.orEmpty())
            }

            override fun onError(throwable: Throwable) {
                viewState.showProgress(false)
            }
        }, null)
    }

    /**
     * isFirst only controls whether progress is shown; the request parameter is always
     * lastRouteTime.
     */
    private fun loadCourierRoute(isFirst: Boolean) {
        if (!started) {
            return
        }

        if (isFirst) {
            viewState.showProgress(true)
        }

        courierRouteUseCase.execute(object : UseCaseCallback<CourierRoute> {
            override fun onSuccess(route: CourierRoute) {
                viewState.showProgress(false)

                val points = route.points()
                val emptyRoute = points.isEmpty()
                // With no remaining points the route is hidden and cleared and the polling timer
                // is disposed, so later ticks stop.
                if (emptyRoute) {
                    viewState.setStale(false)
                    viewState.setRouteVisible(false)
                    viewState.clearRoute()

                    pollDisposable?.let { if (!it.isDisposed) it.dispose() }
                    return
                }

                val tail = route.trail()
                // Points but no trail: only staleness is updated, against the lastPoint kept from
                // the previous fetch, and nothing is redrawn.
                if (tail.isEmpty()) {
                    updateStaleness(route.timestamp())
                    return
                }

                // calculate previous point
                val last = tail[tail.size - 1]
                val startPoint = lastPoint // start calculate new route from previous calculated route point
                val trail = mutableListOf<OsmRoute.Point>()

                // Stitching rule: the start is the remembered point if the newest trail time minus
                // 122 is below its time. Otherwise the second-to-last trail point is used under
                // the same test. For example, newest time 1000 and remembered time 900 gives 878 <
                // 900, so the remembered point is used; a remembered time of 850 fails and the
                // second-to-last point is tried.
                if (startPoint != null && last.time()!! - 122 < startPoint.time()!!) {
                    // here we can stitch last computed route and new route:
                    trail.add(OsmRoute.Point(startPoint.lat(), startPoint.lon()))
                } else if (tail.size > 1 && last.time()!! - 122 < tail[tail.size - 2].time()!!) {
                    // here we can stitch new route only:
                    trail.add(OsmRoute.Point(tail[tail.size - 2].lat(), tail[tail.size - 2].lon()))
                }

                // always add last point as routing start:
                trail.add(OsmRoute.Point(last.lat(), last.lon()))

                // generate route points with start point:
                val routePoints = mutableListOf<OsmRoute.Point>()
                if (points.isNotEmpty()) {
                    // use last point as route start:
                    routePoints.add(OsmRoute.Point(last.lat(), last.lon()))

                    // The newest trail point heads routePoints, followed by every remaining point
                    // in the route's order.
                    for (point in points) {
                        routePoints.add(OsmRoute.Point(point!!.lat(), point.lon()))
                    }
                }

                // remember last point:
                lastPoint = last
                // One past the newest point's time, so the next request's parameter is strictly
                // greater than any time already seen.
                lastRouteTime = last.time()!! + 1

                // Runs after lastPoint is updated, so staleness here is judged on the newest
                // point.
                updateStaleness(route.timestamp())
                loadOsmRoute(osmRouteUseCase.baseUrl, route.type(), trail, routePoints)
            }

            override fun onError(throwable: Throwable) {
                viewState.showProgress(false)
            }
        }, lastRouteTime)
    }

    /**
     * Load route for courier.
     */
    private fun loadOsmRoute(baseUrl: String?, type: CourierRoute.Kind, route: List<OsmRoute.Point>, routePoints: List<OsmRoute.Point>) {
        // A one-point trail needs no routing, so it is wrapped with a single cost of 0.0 and drawn
        // directly; longer trails are routed first.
        if (route.size == 1) {
            val cost = listOf(0.0)
            drawRoute(baseUrl, type, OsmRoute(route, cost), routePoints)
        } else {
            osmRouteUseCase.execute(object : UseCaseCallback<OsmRoute> {
                override fun onSuccess(route: OsmRoute) {
                    viewState.showProgress(false)
                    drawRoute(baseUrl, type, route, routePoints)
                }

                override fun onError(throwable: Throwable) {
                    viewState.showProgress(false)
                }
            }, OsmRouteUseCase.Params(baseUrl!!, route))
        }
    }

    /**
     * Draw route on map.
     */
    private fun drawRoute(baseUrl: String?, type: CourierRoute.Kind, route: OsmRoute, trailPoints: List<OsmRoute.Point>) {
        // Second routing request, through trailPoints; on success the view receives both the
        // stitched trail route and this result, then the route is made visible.
        osmRouteUseCase.execute(object : UseCaseCallback<OsmRoute> {
            override fun onSuccess(resRoute: OsmRoute) {
                viewState.showProgress(false)
                viewState.showRoute(route, resRoute, trailPoints, type)
                viewState.setRouteVisible(true)
            }

            override fun onError(throwable: Throwable) {
                viewState.showProgress(false)
            }
        }, OsmRouteUseCase.Params(baseUrl!!, trailPoints))
    }

    /**
     * Check whether we have last point and if so, update staleness state.
     */
    private fun updateStaleness(currentTime: Long) {
        // Stale when the point's time is more than 300 seconds before currentTime; for example,
        // currentTime 10000 marks points with times below 9700 as stale. Nothing changes if no
        // point has been seen yet.
        lastPoint?.let {
            viewState.setStale(it.time()!! < currentTime - STALE_THRESHOLD_SEC)
        }
    }

    /**
     * Load point for department.
     */
    private fun loadDepartment(isFirst: Boolean) {
        if (!started) {
            return
        }

        if (isFirst) {
            viewState.showProgress(true)
        }

        // The request parameter is the order's department number as an Int, or null when there is
        // no order or the number is not numeric.
        getDepartmentsInfoUseCase.execute(object : UseCaseCallback<List<CafeInfo>> {
            override fun onSuccess(list: List<CafeInfo>) {
                viewState.showProgress(false)

                var departmentPoint: OsmRoute.Point? = null
                // Scans every cafe, so if several match the order's cafe id the last one wins;
                // without an order or a match nothing is shown.
                for (cafe in list) {
                    val cur = order
                    if (cur != null && cur.cafeId() == cafe.id()) {
                        departmentPoint = OsmRoute.Point(cafe.lat(), cafe.lon())
                    }
                }

                departmentPoint?.let {
                    viewState.showDepartment(CourierRoute.Kind.CAFE, it)
                    viewState.setRouteVisible(true)
                }
            }

            override fun onError(throwable: Throwable) {
                viewState.showProgress(false)
            }
        }, order?.departmentNumber()?.toIntOrNull())
    }

    /**
     * STALE_THRESHOLD_SEC is 300 and is exposed as a static field through JvmField.
     */
    companion object {

        /**
         * 30 seconds, that is 30000 ms.
         */
        private val POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30)

        /**
         * We're too old, in seconds.
         */
        @JvmField
        val STALE_THRESHOLD_SEC = TimeUnit.MINUTES.toSeconds(5)
    }
}
