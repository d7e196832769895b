/*
 * Carries the backend's message and, optionally, the address it found, which deliveryAddress()
 * hands out or returns as null.
 */
package errors

import delivery.DeliveryAddress

/** The backend found no deliverable address at a point; it may still name the address it found. */
class AddressException(message: String?, private val address: DeliveryAddress? = null) : Exception(message) {
    fun deliveryAddress(): DeliveryAddress? = address
}
