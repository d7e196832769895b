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
    val paymentTypes: List<PaymentTypeModel> = emptyList(),
    val paymentType: String? = null,
    val deliveryMethod: DeliveryMethod? = null
) {
    class CartFlags
}
