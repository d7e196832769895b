/*
 * Converts one cart group into the additions dialog's group. The id becomes a string, and each
 * item keeps its id, name, price and count.
 */
package mappers

import additionals.AdditionalGroup
import additionals.AdditionalItem
import javax.inject.Inject
import models.CartGroup

/** The cart's groups of additions as the additions dialog shows them. */
class AdditionalProductsMapper @Inject constructor() {
    fun map(group: CartGroup): AdditionalGroup =
        AdditionalGroup(group.id.toString(), group.name, group.items.map { AdditionalItem(it.id, it.name, it.price, it.count) })
}
