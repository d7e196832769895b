package models

import model.DeliveryMethod
import ru.obterel.android.model.PaymentTypeModel

/** The cart the backend keeps for a Shared-Cart token. */
data class Cart(
    val cityId: Int? = null,
    val itemCount: String = "0",
    val total: Int = 0,
    val minSum: Int = 0,
    val departmentId: Int? = null,
    val items: List<CartItem> = emptyList(),
    val totalCount: Int = 0,
    val freeDeliveryFrom: Int = 0,
    val deliveryPrice: Int = 0,
    val paymentTypes: List<PaymentTypeModel> = emptyList(),
    val paymentType: String? = null,
    val deliveryMethod: DeliveryMethod? = null,
    /** Set while a change of the cart is on its way to the backend. */
    val isLoading: Boolean = false
) {
    class CartFlags
}

/** A line of the cart: a dish with its chosen modifiers; [price] is the unit price with them. */
data class CartItem(
    val id: Int = 0,
    val productId: Int = 0,
    val name: String = "",
    val price: Int = 0,
    val count: Int = 0,
    val sum: Int = 0,
    val modifiers: List<CartItemModifier> = emptyList(),
    val options: List<Int> = emptyList()
) {
    /** A modifier as the product card sends it to the cart. */
    data class CartRequestModifier(val id: Int, val name: String, val groupId: Int, val isFree: Boolean, val count: Int)
}

data class CartItemModifier(
    val id: Int = 0,
    val groupId: Int = 0,
    val name: String = "",
    val price: Int = 0,
    val count: Int = 1
)
