/*
 * Holds a cart dish that cannot be made, and maps cart lines to it.
 */
package stoplist

/** A dish of the cart that the kitchen cannot make now. */
data class DeliveryPointItem(val id: Int = 0, val name: String = "")

/**
 * Copies only the id and name. Everything else on the cart line is dropped.
 */
object DeliveryPointMapper {
    /** A cart line that cannot be made now, as the stop list shows it. */
    fun map(item: models.CartItem): DeliveryPointItem = DeliveryPointItem(item.id, item.name)
}
