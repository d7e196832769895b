/*
 * Flattens order and cart data into the order screen's rows.
 */
package mapping

import entity.Order.OrderItem
import models.CartGroup
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.model.ProductAdditional
import javax.inject.Inject

class ProductMapper @Inject constructor() {
    /**
     * The row shows the line total: price 250 and count 3 give 750.
     */
    fun map(items: List<OrderItem>): List<OrderProductModel> =
        items.map { OrderProductModel(it.productId, it.name, it.count, it.price * it.count) }
}

class AdditionalsMapper @Inject constructor() {
    /**
     * Null groups give an empty list, and the items of all groups merge into one list.
     */
    fun mapCartGroups(groups: List<CartGroup>?): List<ProductAdditional> =
        groups.orEmpty().flatMap { it.items }.map { ProductAdditional(it.name, it.count) }
}
