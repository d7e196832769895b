// Stand-in for Google's map fragment (play-services-maps), which is not served: no map is drawn; the map is
// ready at once, camera moves are kept as values.
package com.google.android.gms.maps

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class UiSettings {
    var isZoomControlsEnabled = true
        private set
    var isMyLocationButtonEnabled = true
        private set
    var isMapToolbarEnabled = true
        private set

    fun setZoomControlsEnabled(enabled: Boolean) {
        isZoomControlsEnabled = enabled
    }

    fun setMyLocationButtonEnabled(enabled: Boolean) {
        isMyLocationButtonEnabled = enabled
    }

    fun setMapToolbarEnabled(enabled: Boolean) {
        isMapToolbarEnabled = enabled
    }
}

class GoogleMap internal constructor() {
    val uiSettings = UiSettings()
    var camera: CameraUpdate? = null
        private set

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }
}
