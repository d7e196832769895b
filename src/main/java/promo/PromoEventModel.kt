/*
 * Models a cart promo code or event with its status, details and limit for display. Each nested
 * type is Serializable too, since serializing the model writes its nested values; Details items
 * default to an empty list and eventType to null.
 */
package promo

import java.io.Serializable

enum class PromoStatus { Active, Inactive, Error }

/** A promo code or promo event of the cart as the cart screen shows it. */
data class PromoEventModel(
    val id: Int,
    val code: String,
    val title: String,
    val text: String,
    val status: PromoStatus,
    val isCombinable: Boolean,
    val details: Details?,
    val limit: Limit?,
    val errorMessage: String?,
    /** The kind of event; 1: one gift is picked. The backend sends none. */
    val eventType: EventType? = null
) : Serializable {
    data class EventType(val id: Int) : Serializable

    data class Details(val type: String, val text: String?, val items: List<Item> = emptyList()) : Serializable

    data class Limit(val maxCount: Int, val items: List<Item>) : Serializable

    data class Item(val id: Int, val name: String, val price: Int, val count: Int, val imageUrl: String? = null) : Serializable
}
