// Stand-in for Yandex MapKit: the map engine is not rebuilt here. The factory only starts and
// stops; camera moves are kept as values (see MapKitMap.kt, MapView.kt).
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    private val mapKit = MapKit()

    @JvmStatic
    fun setApiKey(apiKey: String) {}

    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun getInstance(): MapKit = mapKit
}

class MapKit {
    fun onStart() {}

    fun onStop() {}
}

/** How a camera move is animated; kept only as a value. */
class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}
