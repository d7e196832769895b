package models

/** The cart the backend keeps for a Shared-Cart token. */
data class Cart(
    val cityId: Int? = null,
    val itemCount: String = "0",
    val total: Int = 0,
    val minSum: Int = 0,
    val departmentId: Int? = null
) {
    class CartFlags
}
