/*
 * Describes a city the backend delivers to, with its order minimum, delivery price and point.
 */
package models

/** A city the backend delivers to (GET cities/list); its delivery zone is around its point. */
data class City(
    val id: Int = 0,
    val name: String = "",
    val minSum: Int = 0,
    val deliveryPrice: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) {
    /**
     * Plain accessors that return the fields as they are.
     */
    fun id(): Int = id

    fun name(): String = name
}
