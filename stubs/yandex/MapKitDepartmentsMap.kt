// Stand-in for Yandex MapKit's map (com.yandex.mapkit.map): the camera and the placemarks are kept as values,
// nothing is rendered; a placemark's tap listeners run when [MapObject.tap] is called.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

fun interface CameraCallback {
    fun onMoveFinished(completed: Boolean)
}

open class MapObject {
    var userData: Any? = null
    var isDraggable = false
    private val tapListeners = mutableListOf<MapObjectTapListener>()

    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners.add(listener)
    }

    fun tap(point: Point): Boolean = tapListeners.any { it.onMapObjectTap(this, point) }
}

class IconStyle {
    var anchor: PointF? = null
        private set

    fun setAnchor(anchor: PointF): IconStyle = apply { this.anchor = anchor }
}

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

class MapObjectCollection {
    val placemarks = mutableListOf<PlacemarkMapObject>()

    fun addEmptyPlacemark(point: Point): PlacemarkMapObject = PlacemarkMapObject(point).also { placemarks.add(it) }

    fun clear() = placemarks.clear()
}

class Map {
    var isRotateGesturesEnabled = true
    var isNightModeEnabled = false
    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 10f, 0f, 0f)
        private set

    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) {
        cameraPosition = position
        callback?.onMoveFinished(true)
    }
}
