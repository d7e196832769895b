/*
 * Holds the confirmation state type and small extensions on DeliveryAddress. The setters assign
 * its mutable fields one by one, and two derived strings are built from its current values.
 */
package ru.obterel.android.presenter

import delivery.DeliveryAddress

/** What the address confirmation says of its form: [Empty] when the address lacks what an order needs. */
sealed class AddressesConfirmationState {
    object Empty : AddressesConfirmationState()
}

fun DeliveryAddress.setCity(value: String?) {
    city = value
}

fun DeliveryAddress.setStreet(value: String?) {
    street = value
}

fun DeliveryAddress.setHouse(value: String?) {
    house = value
}

fun DeliveryAddress.setEntrance(value: String?) {
    entrance = value
}

fun DeliveryAddress.setComment(value: String?) {
    comment = value
}

fun DeliveryAddress.setPrivateHouse(value: Boolean) {
    isPrivateHouse = value
}

/** The point the address stands at. */
val DeliveryAddress.geoId: String get() = "$latitude,$longitude"

/**
 * Null and empty parts drop out: city A, an empty street and house 5 give A, 5.
 */
val DeliveryAddress.fullAddress: String get() = listOfNotNull(city, street, house).filter { it.isNotEmpty() }.joinToString(", ")
