/*
 * Holds an editable address record: the properties hold the data, while the city and apartment
 * properties and the getter methods give other names for the same fields. shortText drops null and
 * empty parts, so street Lenina and house 5 give "Lenina, 5" and no parts give an empty string. It
 * is Serializable, and so is the PriceTimeInfo it carries.
 */
package delivery

import java.io.Serializable

/** An address: the cart's (city and point) or one of the user's saved ones (GET address). */
data class DeliveryAddress(
    var cityId: Int? = null,
    var cityName: String? = null,
    var street: String? = null,
    var house: String? = null,
    var flat: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var id: Int? = null,
    var entrance: String? = null,
    var floor: String? = null,
    var comment: String? = null,
    var isPrivateHouse: Boolean = false,
    var priceTimeInfo: PriceTimeInfo? = null
) : Serializable {
    /**
     * Reads and writes cityName, so the two are always the same value.
     */
    var city: String?
        get() = cityName
        set(value) { cityName = value }

    var apartment: String?
        get() = flat
        set(value) { flat = value }

    fun cityId(): Int? = cityId

    fun street(): String? = street

    fun building(): String? = house

    fun apartment(): String? = flat

    fun priceTimeInfo(): PriceTimeInfo? = priceTimeInfo

    /** "Street, house". */
    fun shortText(): String = listOfNotNull(street, house).filter { it.isNotEmpty() }.joinToString(", ")

    /** The address's details the checkout edits. */
    data class DeliveryAddressParams(val city: String?, val street: String?, val house: String?, val entrance: String?, val comment: String?)

    /** POST cart/deliveryInfo: the details of the address of the cart [cart] (its Shared-Cart token). */
    data class DeliveryInfo(val cart: String, val city: String?, val street: String?, val house: String?, val entrance: String?, val comment: String?)
    class DeliveryInfoRequest
}

/** Delivery price, time and minimum order at a point (GET geo/priceTime). */
data class PriceTimeInfo(
    val deliveryPrice: Float? = null,
    val deliveryMinutes: Int? = null,
    val minOrderAmount: Float? = null
) : Serializable {
    fun deliveryPrice(): Float? = deliveryPrice

    fun deliveryMinutes(): Int? = deliveryMinutes

    fun minOrderAmount(): Float? = minOrderAmount
}
