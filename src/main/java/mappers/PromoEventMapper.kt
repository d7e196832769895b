/*
 * Builds one promo model per cart line, in order.
 */
package mappers

import javax.inject.Inject
import models.CartLine
import promo.PromoEventModel
import promo.PromoStatus

/** The cart's promo lines as the cart screen shows them. */
class PromoEventMapper @Inject constructor() {
    /**
     * A line with no bonus gets a null limit; otherwise the bonus cap and its items are kept. The
     * line's text fills both the text and the details.
     */
    fun mapPromoEvents(lines: List<CartLine>): List<PromoEventModel> = lines.map { line ->
        PromoEventModel(
            id = line.id,
            code = line.code,
            title = line.title,
            text = line.text,
            status = when (line.status) {
                // The when has no else branch, so a new Status value stops compilation until it is
                // mapped here.
                CartLine.Status.ACTIVE -> PromoStatus.Active
                CartLine.Status.INACTIVE -> PromoStatus.Inactive
                CartLine.Status.ERROR -> PromoStatus.Error
            },
            isCombinable = line.isCombinable,
            details = PromoEventModel.Details(line.type, line.text),
            limit = line.bonus?.let { bonus -> PromoEventModel.Limit(bonus.maxCount, bonus.items.map(::mapPromoItem)) },
            errorMessage = line.errorMessage
        )
    }

    /**
     * Copies id, name, price and count unchanged.
     */
    fun mapPromoItem(item: CartLine.BonusItem) = PromoEventModel.Item(item.id, item.name, item.price, item.count)
}
