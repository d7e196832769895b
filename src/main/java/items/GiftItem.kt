/*
 * Gift choices on a promo screen, built from an event's items.
 */
package items

import promo.PromoEventModel

/** A gift of a promo event as the choice shows it: [count] chosen, at most [maxCount]. */
data class GiftItem(
    val id: Int,
    val name: String,
    val count: Int,
    val maxCount: Int,
    val enabled: Boolean = true,
    val selected: Boolean = count > 0
)

/**
 * For example, with limit 3, a total of 2 leaves every gift enabled and a total of 3 disables them
 * all. selected follows each gift's own count.
 */
object GiftItemFactory {
    /** [sum] gifts are chosen of the event's [limit]; a gift is enabled while the limit is not reached. */
    fun create(item: PromoEventModel.Item, sum: Int, limit: Int): GiftItem =
        GiftItem(item.id, item.name, item.count, limit, enabled = sum < limit)
}
