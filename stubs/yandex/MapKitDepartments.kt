// Stand-in for Yandex MapKit (com.yandex.mapkit): the factory's lifecycle and camera animation, used by the
// departments map. Nothing is drawn.
package com.yandex.mapkit

class MapKit {
    fun onStart() {}

    fun onStop() {}
}

/** How a camera move is animated; kept only as a value. */
class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}
