// Stand-in for Yandex MapKit's map (com.yandex.mapkit.map, com.yandex.mapkit.geometry): the
// camera position is a value; moves tell the camera listeners; placemarks are kept in a list.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

enum class CameraUpdateReason { GESTURES, APPLICATION }

fun interface CameraListener {
    fun onCameraPositionChanged(map: Map, cameraPosition: CameraPosition, reason: CameraUpdateReason, finished: Boolean)
}

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

fun interface CameraCallback {
    fun onMoveFinished(completed: Boolean)
}

open class MapObject {
    var userData: Any? = null
    var isDraggable = false
    internal val tapListeners = mutableListOf<MapObjectTapListener>()

    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners.add(listener)
    }

    /** What a tap on the object does: its listeners are asked until one takes it. */
    fun tap(point: Point): Boolean = tapListeners.any { it.onMapObjectTap(this, point) }
}

class IconStyle {
    var anchor: PointF? = null
        private set

    fun setAnchor(anchor: PointF): IconStyle = apply { this.anchor = anchor }
}

/** A placemark keeps the icon, view and style it is given. */
class PlacemarkMapObject(val geometry: Point) : MapObject() {
    var icon: ImageProvider? = null
        private set
    var view: ViewProvider? = null
        private set
    var iconStyle: IconStyle? = null
        private set

    fun setIcon(image: ImageProvider) {
        icon = image
    }

    fun setView(view: ViewProvider) {
        this.view = view
    }

    fun setIconStyle(style: IconStyle) {
        iconStyle = style
    }
}

/** A line through the points of its [geometry]. */
class PolylineMapObject(val geometry: com.yandex.mapkit.geometry.Polyline) : MapObject()

class MapObjectCollection {
    val placemarks = mutableListOf<PlacemarkMapObject>()
    val polylines = mutableListOf<PolylineMapObject>()

    fun addPolyline(polyline: com.yandex.mapkit.geometry.Polyline): PolylineMapObject =
        PolylineMapObject(polyline).also { polylines.add(it) }

    fun addPlacemark(point: Point): PlacemarkMapObject = PlacemarkMapObject(point).also { placemarks.add(it) }

    fun addEmptyPlacemark(point: Point): PlacemarkMapObject = addPlacemark(point)

    fun clear() {
        placemarks.clear()
        polylines.clear()
    }
}

class Map {
    private val cameraListeners = mutableListOf<CameraListener>()
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isNightModeEnabled = false
    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 10f, 0f, 0f)
        private set

    fun addCameraListener(listener: CameraListener) {
        if (listener !in cameraListeners) cameraListeners.add(listener)
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners.remove(listener)
    }

    /** Moves the camera at once; listeners hear of it as the application's move. */
    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) =
        moveBy(position, CameraUpdateReason.APPLICATION).also { callback?.onMoveFinished(true) }

    /** A user's drag ending at [position]. */
    fun moveBy(position: CameraPosition, reason: CameraUpdateReason) {
        cameraPosition = position
        cameraListeners.toList().forEach { it.onCameraPositionChanged(this, position, reason, true) }
    }
}
