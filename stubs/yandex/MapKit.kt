// Stand-in for Yandex MapKit: the map engine is not rebuilt here. The factory only starts and
// stops; see MapKitMap.kt and MapView.kt for the map.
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

/** How a camera move is animated; nothing is animated here. */
class Animation(type: Type, duration: Float) {
    /**
     * Only SMOOTH is offered; MapKit's type also has LINEAR.
     */
    enum class Type { SMOOTH }
}
