package stoplist

/** A dish of the cart that the kitchen cannot make now. */
data class DeliveryPointItem(val id: Int = 0, val name: String = "")
