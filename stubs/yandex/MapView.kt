// Stand-in for Yandex MapKit's MapView: a plain View holding a stand-in Map; nothing is drawn.
package com.yandex.mapkit.mapview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.yandex.mapkit.map.Map

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val map = Map()

    fun onStart() {}

    fun onStop() {}
}
