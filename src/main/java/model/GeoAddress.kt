package model

/** A saved address of the user: the same class as the cart's address. */
typealias GeoAddress = delivery.DeliveryAddress
