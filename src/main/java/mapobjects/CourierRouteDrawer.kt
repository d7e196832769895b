/*
 * Draws courier tracking on a MapKit map. Every call wipes all map objects first, then adds the
 * lines and placemarks and moves the camera.
 */
package mapobjects

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.Map
import response.OsmRoute

/** Draws a courier's way on the map: the way driven, the way left, the courier and the points to reach. */
object CourierRouteDrawer {
    private fun OsmRoute.Point.toPoint() = Point(lat, lon)

    /** The way driven ([track]) and the way left ([route]); the courier stands at the start of [stops]. */
    fun drawRoute(map: Map, track: OsmRoute, route: OsmRoute, stops: List<OsmRoute.Point>) {
        // Clearing removes every object on this map, not only the ones drawn here.
        map.mapObjects.clear()
        map.mapObjects.addPolyline(Polyline(track.points.map { it.toPoint() }))
        map.mapObjects.addPolyline(Polyline(route.points.map { it.toPoint() }))
        stops.forEach { map.mapObjects.addPlacemark(it.toPoint()) }
        // The camera goes to the first stop only; an empty stops list leaves it where it is.
        stops.firstOrNull()?.let { moveTo(map, it) }
    }

    /** One point (a restaurant) alone on the map. */
    fun drawPoint(map: Map, point: OsmRoute.Point) {
        map.mapObjects.clear()
        map.mapObjects.addPlacemark(point.toPoint())
        moveTo(map, point)
    }

    /**
     * Zoom 14, no azimuth or tilt, a 0.3 s smooth move, and no callback when it finishes.
     */
    private fun moveTo(map: Map, point: OsmRoute.Point) =
        map.move(CameraPosition(point.toPoint(), 14f, 0f, 0f), Animation(Animation.Type.SMOOTH, 0.3f), null)
}
