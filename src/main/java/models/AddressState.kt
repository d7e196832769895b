/*
 * Models the place an order goes to as one sealed tree. It is either a pickup department or a
 * delivery address, and a delivery address is either a geocoded map point or a saved address. Each
 * kind answers title, subtitle, point and city from its own fields. AddressStates.fromAddress
 * picks the delivery kind for a DeliveryAddress.
 */
package models

import delivery.DeliveryAddress
import delivery.PriceTimeInfo
import java.io.Serializable
import location.AddressLocation
import location.GeoPoint
import model.Department

/** What the map screen shows as the place of the order: a pickup department or a delivery address. */
sealed class AddressState : Serializable {
    abstract fun title(): String

    abstract fun subtitle(): String

    /**
     * Null when the place has no known point on the map.
     */
    abstract fun geoPoint(): GeoPoint?

    abstract fun cityId(): Int

    /** True while a part of the address (geocoded address, point, price and time) is still to be looked up. */
    open val isLocated: Boolean get() = false

    /**
     * A pickup department; every answer comes from the department it wraps.
     */
    data class DepartmentState(val department: Department) : AddressState() {
        fun name(): String = department.name.orEmpty()

        fun departmentId(): Int = department.id

        /**
         * Missing coordinates become 0.0, so a department always yields a point.
         */
        fun location(): AddressLocation = GeoPoint(department.latitude ?: 0.0, department.longitude ?: 0.0)

        override fun title() = department.name.orEmpty()

        override fun subtitle() = department.address.orEmpty()

        override fun geoPoint() = location()

        override fun cityId() = department.cityId
    }

    sealed class LocatedAddressState : AddressState() {
        abstract fun deliveryAddress(): DeliveryAddress?

        abstract fun priceTimeInfo(): PriceTimeInfo?

        fun priceTime(): PriceTimeInfo? = priceTimeInfo()

        /**
         * True if any one of the three is missing; a point with an address but no price and time
         * still gives true.
         */
        override val isLocated: Boolean
            get() = deliveryAddress() == null || geoPoint() == null || priceTimeInfo() == null

        /**
         * The address's short text, or "" while no address is known.
         */
        override fun title() = deliveryAddress()?.shortText().orEmpty()

        /**
         * The city name of the address, or "" while none is known.
         */
        override fun subtitle() = deliveryAddress()?.cityName.orEmpty()

        /** A point on the map, geocoded by the backend. */
        data class GeoLocationState(
            val geoPoint: GeoPoint?,
            val cityId: Int = -1,
            val deliveryAddress: DeliveryAddress? = null,
            val priceTimeInfo: PriceTimeInfo? = null,
            val street: String? = null,
            val building: String = ""
        ) : LocatedAddressState() {
            override fun deliveryAddress() = deliveryAddress

            override fun priceTimeInfo() = priceTimeInfo

            override fun geoPoint() = geoPoint

            override fun cityId() = cityId
        }

        /** One of the user's saved addresses. */
        data class SavedAddressState(
            val id: Int?,
            val geoPoint: GeoPoint?,
            val cityId: Int,
            val deliveryAddress: DeliveryAddress?,
            val priceTimeInfo: PriceTimeInfo? = null,
            val street: String? = null,
            val apartment: String? = null
        ) : LocatedAddressState() {
            fun id(): Int? = id

            /**
             * Never null: an empty DeliveryAddress stands in when none is set.
             */
            fun address(): DeliveryAddress = deliveryAddress ?: DeliveryAddress()

            override fun deliveryAddress() = deliveryAddress

            override fun priceTimeInfo() = priceTimeInfo

            override fun geoPoint() = geoPoint

            override fun cityId() = cityId
        }
    }
}

object AddressStates {
    /** A saved address (with an id) or a found one, with its point. */
    fun fromAddress(address: DeliveryAddress): AddressState.LocatedAddressState {
        // Exactly (0.0, 0.0) counts as no point and gives null; (0.0, 37.6) still gives a point.
        val point = GeoPoint(address.latitude, address.longitude).takeIf { address.latitude != 0.0 || address.longitude != 0.0 }
        // A non-null id alone decides that the address is a saved one.
        return if (address.id != null) {
            // The address's flat becomes the state's apartment.
            AddressState.LocatedAddressState.SavedAddressState(
                address.id, point, address.cityId ?: -1, address, address.priceTimeInfo, address.street, address.flat
            )
        } else {
            // The house becomes building, with "" when the address has none.
            AddressState.LocatedAddressState.GeoLocationState(
                point, address.cityId ?: -1, address, address.priceTimeInfo, address.street, address.house.orEmpty()
            )
        }
    }
}
