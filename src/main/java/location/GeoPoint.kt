/*
 * Map points and the great-circle distance between two of them.
 */
package location

import java.io.Serializable

/** A point on the map. */
data class GeoPoint(val latitude: Double, val longitude: Double) : Serializable {
    fun latitude(): Double = latitude

    fun longitude(): Double = longitude
}

/** The point of an address, as the map shows it. */
typealias AddressLocation = GeoPoint

/** A point never set: 0, 0. */
fun AddressLocation.isEmpty(): Boolean = latitude == 0.0 && longitude == 0.0

object GeoUtils {
    /** Metres between two points, by the haversine formula. */
    fun distanceBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double? {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
        // Uses an Earth radius of 6 371 000 m, with inputs in degrees turned into radians above.
        // For example, (0, 0) to (0, 1) gives h ≈ 7.6e-5 and about 111 195 m.
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h))
    }
}
