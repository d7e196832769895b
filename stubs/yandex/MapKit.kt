// Stand-in for Yandex MapKit: the map engine is not rebuilt here.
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
