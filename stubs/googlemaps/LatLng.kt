// Stand-in for Google Maps' LatLng (play-services-maps is not served).
package com.google.android.gms.maps.model

/**
 * Neither coordinate is kept, unlike the library's LatLng, which exposes latitude and longitude.
 */
class LatLng(latitude: Double, longitude: Double)
