// Stand-in for Yandex MapKit's map (com.yandex.mapkit.map): the camera position is a value; polylines are
// kept in a list; placemarks, their icons and taps are not rebuilt.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider

/**
 * Azimuth and tilt are dropped, unlike MapKit's position, which exposes them.
 */
class CameraPosition(val target: Point, val zoom: Float, azimuth: Float, tilt: Float)

enum class CameraUpdateReason { GESTURES, APPLICATION }

fun interface CameraListener {
    fun onCameraPositionChanged(map: Map, cameraPosition: CameraPosition, reason: CameraUpdateReason, finished: Boolean)
}

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

interface CameraCallback

open class MapObject {
    var userData: Any? = null
    var isDraggable = false

    fun addTapListener(listener: MapObjectTapListener) {}
}

class IconStyle {
    fun setAnchor(anchor: PointF): IconStyle = this
}

class PlacemarkMapObject : MapObject() {
    fun setIcon(image: ImageProvider) {}

    fun setView(view: ViewProvider) {}

    fun setIconStyle(style: IconStyle) {}
}

class PolylineMapObject : MapObject()

class MapObjectCollection {
    val polylines = mutableListOf<PolylineMapObject>()

    fun addPolyline(polyline: com.yandex.mapkit.geometry.Polyline): PolylineMapObject = PolylineMapObject().also { polylines.add(it) }

    fun addPlacemark(point: Point): PlacemarkMapObject = PlacemarkMapObject()

    fun addEmptyPlacemark(point: Point): PlacemarkMapObject = addPlacemark(point)

    fun clear() {
        polylines.clear()
    }
}

class Map {
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isNightModeEnabled = false
    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 10f, 0f, 0f)
        private set

    /** The user's gestures move no camera here: the app's camera listeners, which wait for them, hear nothing. */
    fun addCameraListener(listener: CameraListener) {}

    fun removeCameraListener(listener: CameraListener) {}

    /** Moves the camera at once. */
    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) {
        // The animation and callback are not used: MapKit reports the end of a move to the
        // callback, but here it is never called.
        cameraPosition = position
    }
}
