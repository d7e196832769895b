// Stand-in for Google's map fragment (play-services-maps), which is not served: no map is drawn; the map is
// ready at once, and its camera and settings change nothing.
package com.google.android.gms.maps

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor()

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate()
}

class UiSettings {
    fun setZoomControlsEnabled(enabled: Boolean) {}

    fun setMyLocationButtonEnabled(enabled: Boolean) {}

    fun setMapToolbarEnabled(enabled: Boolean) {}
}

class GoogleMap internal constructor() {
    val uiSettings = UiSettings()

    fun moveCamera(update: CameraUpdate) {}
}

/**
 * The fragment has no view of its own, so it adds nothing to the layout; the library's fragment
 * creates a map view.
 */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }
}
