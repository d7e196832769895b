/*
 * Turns an order's dishes into a tree of items the user rates, and the chosen stars back into
 * scores to send.
 */
package rating

import android.os.Parcelable
import entity.Order
import entity.RatingScore
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.parcelize.Parcelize

/** A dish (with its components as [children]) or a component the user gives stars to. */
@Parcelize
data class RatingItem(
    val id: Int,
    val title: String,
    var rating: Float = 0f,
    val isFeedbackEnabled: Boolean = false,
    val children: List<RatingItem> = emptyList()
) : Parcelable

/**
 * toRatingItem recurses into components, and every item starts at 0 stars.
 */
class RatingMapper @Inject constructor() {
    /** A dish with components asks for their stars when it gets fewer than 5. */
    fun toRatingItem(item: Order.OrderItem): RatingItem = RatingItem(
        id = item.id,
        title = item.name,
        isFeedbackEnabled = item.components.isNotEmpty(),
        children = item.components.map(::toRatingItem)
    )

    /**
     * Stars are rounded to whole numbers: 3.5 gives 4 and 2.4 gives 2.
     */
    fun toRatingScore(item: RatingItem) = RatingScore(item.id, item.rating.roundToInt())
}
