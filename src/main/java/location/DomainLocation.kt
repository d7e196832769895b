/*
 * A latitude and longitude pair; createDefault() gives (0, 0) for an unknown place.
 */
package location

/** A place on the map; the default one (0, 0) stands for "not known". */
data class DomainLocation(val latitude: Double, val longitude: Double) {
    companion object {
        fun createDefault() = DomainLocation(0.0, 0.0)
    }
}
