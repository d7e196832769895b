/*
 * Declares the full-screen courier map and a view state that records each call as a tagged
 * command. Progress, the title, the stale flag, route visibility, the drawn route and the
 * department point are kept with AddToEndSingle, so the latest of each is restored on a
 * re-attached view. Clearing the route and closing the screen run once with OneExecution.
 */
package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import response.CourierRoute
import response.OsmRoute
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The courier of the current order on a full-screen map. */
interface CourierPositionView : MvpView {
    @AddToEndSingle fun showProgress(isShow: Boolean)
    @AddToEndSingle fun setTitleForDeliveryType(deliveryType: String)
    @AddToEndSingle fun setStale(isStale: Boolean)
    @AddToEndSingle fun setRouteVisible(isVisible: Boolean)
    /**
     * Runs once and is not kept, so a view attaching later gets only the kept commands such as
     * showRoute and setRouteVisible.
     */
    @OneExecution fun clearRoute()
    /**
     * The track, the planned route, the points and the route kind go together in one command. The
     * view must get all four to draw.
     */
    @AddToEndSingle fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, type: CourierRoute.Kind)
    /**
     * Shares CourierRoute.Kind with showRoute, and the point uses the same OsmRoute.Point type as
     * the route's points.
     */
    @AddToEndSingle fun showDepartment(type: CourierRoute.Kind, point: OsmRoute.Point)
    @OneExecution fun closeScreen()
}

/**
 * Each override passes the mvp strategy alias that matches the annotation on the interface method
 * of the same name.
 */
class CourierPositionViewState : CommandViewState<CourierPositionView>(), CourierPositionView {
    override fun showProgress(isShow: Boolean) = command("showProgress", AddToEndSingleStrategy) { it.showProgress(isShow) }
    override fun setTitleForDeliveryType(deliveryType: String) =
        command("setTitleForDeliveryType", AddToEndSingleStrategy) { it.setTitleForDeliveryType(deliveryType) }
    override fun setStale(isStale: Boolean) = command("setStale", AddToEndSingleStrategy) { it.setStale(isStale) }
    override fun setRouteVisible(isVisible: Boolean) = command("setRouteVisible", AddToEndSingleStrategy) { it.setRouteVisible(isVisible) }
    override fun clearRoute() = command("clearRoute", OneExecutionStrategy) { it.clearRoute() }
    override fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, type: CourierRoute.Kind) =
        command("showRoute", AddToEndSingleStrategy) { it.showRoute(track, route, points, type) }
    override fun showDepartment(type: CourierRoute.Kind, point: OsmRoute.Point) =
        command("showDepartment", AddToEndSingleStrategy) { it.showDepartment(type, point) }
    override fun closeScreen() = command("closeScreen", OneExecutionStrategy) { it.closeScreen() }
}
