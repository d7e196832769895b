package additionals

/** A group of additions of the cart (sauces, chopsticks). */
data class AdditionalGroup(val id: String, val name: String, val items: List<AdditionalItem>)

/** An addition; [count] is how many the cart will hold. */
data class AdditionalItem(val id: Int, val name: String, val price: Int, var count: Int)
