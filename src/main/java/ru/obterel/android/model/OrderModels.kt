/*
 * Plain values for the screens of finished orders. They hold the dish with its count and price,
 * its chosen modifiers and additions by id, and the order's additions with their counts.
 */
package ru.obterel.android.model

/** A dish of a finished order as its screen lists it; [modifiers] and [additionals] reopen its card. */
data class OrderProductModel(
    val id: Int,
    val name: String,
    val count: Int,
    val price: Float,
    val modifiers: List<Modifier> = emptyList(),
    val additionals: List<Additional> = emptyList()
) {
    /**
     * A modifier's price is an Int, while the dish's price is a Float.
     */
    data class Modifier(val id: Int, val name: String, val price: Int)
    data class Additional(val item: Int)
}

/** An addition of an order (sauce, chopsticks) with its count. */
data class ProductAdditional(val name: String, val count: Int)
