/*
 * Holds a compensation the cart offers and the pickup point that is ready soonest, with accessor
 * methods that read the fields as they are.
 */
package model

/** A compensation the backend offers on the cart (an apology for a late order): its discount [price]. */
data class Compensation(val id: Int = 0, val title: String = "", val price: Float = 0f) {
    fun id(): Int = id

    fun title(): String = title

    /**
     * Gives the discount held in price.
     */
    fun amount(): Float = price
}

/** The closest pickup point and when an order is ready there (cart's closestSelf). */
data class SelfDeliveryInfo(val departmentId: Int = 0, val address: String = "", val time: java.util.Date = java.util.Date())
