// Stand-in for Yandex MapKit: the map engine is not rebuilt here.
package com.yandex.mapkit

object MapKitFactory {
    @JvmStatic
    fun setApiKey(apiKey: String) {}
}
