/*
 * Response models for banners, the bonus program, order creation, gifts, info pages and orders.
 * Most fields have defaults, so the classes can be built from partial data. Order is open and has
 * many alias getters that give backend fields the names screens use. Its status string alone
 * drives isActive, isCanceled, isFinished, isCancelable and canRate.
 */
package entity

/** The banners of the home screen (info/banners) or the stories of a promo page (info/promoPage/{id}). */
class Banners(val banners: List<Banner> = emptyList())

/** A promo banner of the home screen's strip, or a story of a promo page (info/promoPage/{id}) with its target. */
data class Banner(
    val id: Int = 0,
    val title: String? = null,
    val imageUrl: String? = null,
    val backgroundColor: String? = null,
    val imageScale: String? = null,
    val type: String? = null,
    val link: String? = null,
    val targetId: Int? = null,
    val extra: Int? = null
)

/** The bonus program: its rules, its levels by spent sum, and the days of the banner. */
data class BonusProgram(
    val id: Int = 0,
    val title: String = "",
    val days: Int = 0,
    val rules: List<Rule> = emptyList(),
    val levels: List<Level> = emptyList()
) : java.io.Serializable {
    /**
     * Rule and Level implement Serializable too, because serializing a BonusProgram also
     * serializes the objects in its lists.
     */
    data class Rule(val text: String = "") : java.io.Serializable

    /** A level reached once [targetSum] is spent; it earns [percent] of each order back. */
    data class Level(val id: Int = 0, val name: String = "", val targetSum: Float? = null, val percent: Int = 0) :
        java.io.Serializable
}
/**
 * The answer of cart/send: the order made, or, with [message], a question to confirm first (the kitchen
 * can make it only by [deliveryDate]); [paymentUrl] with [qrUrl] or [bankInvoiceId] when it is paid online.
 */
data class CreateOrderResult(
    val orderId: Int? = null,
    val message: String? = null,
    val deliveryDate: java.util.Date? = null,
    val orderGuid: String? = null,
    val paymentUrl: String? = null,
    val qrUrl: String? = null,
    val bankInvoiceId: String? = null
)
/** A gift chosen for the promo line [promoId]. */
data class GiftItem(val promoId: Int, val productId: Int, val count: Int)
/** An information page of the backend: its title and HTML [content]. */
class InfoPage(private val title: String? = null, private val content: String? = null) {
    /**
     * A missing title or content reads as an empty string, so these accessors never return null.
     */
    fun title(): String = title.orEmpty()

    fun content(): String = content.orEmpty()
}
/**
 * An order as GET orders/details/{id} gives it: its dishes (with their components) and its rating; while it
 * [isPayable], [paymentUrl] is its online payment page.
 */
open class Order(
    val id: Int = 0,
    val code: String = "",
    val date: java.util.Date? = null,
    val deliveryType: String? = null,
    var items: List<OrderItem> = emptyList(),
    val rating: OrderRating? = null,
    val status: String? = null,
    val totalPrice: Float = 0f,
    val finalPrice: Float = 0f,
    val discount: Float? = null,
    val bonusesGained: Float? = null,
    val deliveryAddress: String? = null,
    val addressFlat: String? = null,
    val departmentAddress: String? = null,
    val isPayable: Boolean = false,
    val paymentUrl: String? = null,
    val cartGroups: List<models.CartGroup>? = null,
    val comment: Comment? = null,
    val statuses: List<StatusItem>? = null,
    val deliveryDate: java.util.Date? = null,
    val departmentId: Int? = null,
    val cityId: String? = null,
    val contact: Contact? = null,
    val cloudTip: TipsInfo? = null,
    val tipsPaymentTypes: List<PaymentMethod>? = null
) {
    /**
     * components holds nested OrderItems of the same type; isExcluded and isHidden are nullable,
     * so null is a third state next to true and false.
     */
    data class OrderItem(
        val id: Int = 0,
        val name: String = "",
        val count: Int = 0,
        val components: List<OrderItem> = emptyList(),
        val productId: Int = 0,
        val price: Float = 0f,
        val isGift: Boolean = false,
        val isExcluded: Boolean? = null,
        val isHidden: Boolean? = null
    ) {
        val quantity: Int get() = count
    }

    data class Comment(val text: String? = null)

    /** A step of the order's way (accepted, cooking, ...): passed, or the one it is at now. */
    data class StatusItem(val id: Int = 0, val title: String = "", val isCompleted: Boolean = false, val isCurrent: Boolean = false)

    /** Whom the user calls about an active order. */
    data class Contact(val phone: String? = null)

    /** The CloudTips receiver of a tip. */
    data class TipsInfo(val phone: String? = null, val userName: String? = null, val partner: String? = null)

    /**
     * The last completed step in list order, not the one flagged isCurrent; steps [done, done,
     * current] give the second one, and the result is null when none is completed or statuses is
     * null.
     */
    val latestStatus: StatusItem? get() = statuses?.lastOrNull { it.isCompleted }
    /**
     * Both come from isActive, so an order is either finished or cancelable, never both; a
     * canceled order counts as finished here.
     */
    val isFinished: Boolean get() = !isActive
    val isCancelable: Boolean get() = isActive
    val total: Float get() = finalPrice
    val subtotal: Float get() = totalPrice
    val bonuses: Float? get() = bonusesGained
    val address: String? get() = deliveryAddress
    val addressPostfix: String? get() = addressFlat
    val restaurantAddress: String? get() = departmentAddress
    val storeId: Int? get() = departmentId
    /**
     * cafeId, storeId and departmentNumber all read departmentId; departmentNumber turns 12 into
     * "12", and null stays null.
     */
    fun cafeId(): Int? = departmentId
    fun departmentNumber(): String? = departmentId?.toString()

    val number: String get() = code
    val creationDate: java.util.Date? get() = date
    /**
     * Status checks are exact and case-sensitive: only "finished" and "canceled" end an order, and
     * any other value, null included, counts as active.
     */
    val isCanceled: Boolean get() = status == "canceled"
    val isActive: Boolean get() = status != "finished" && status != "canceled"
    val isVisible: Boolean get() = true
    /**
     * A missing rating and a rating of 0 both give false; any positive star count gives true.
     */
    val hasRating: Boolean get() = (rating?.rating ?: 0) > 0
    /**
     * Rating is offered only for the exact status "finished", so a canceled order cannot be rated
     * even though isFinished is true for it.
     */
    val canRate: Boolean get() = status == "finished"

    /** A reason the user may tick: "positive" ones for 5 stars, "negative" ones below. */
    data class RatingOption(val id: Int = 0, val type: String = "", val title: String = "", val isChecked: Boolean = false)

    /**
     * score mirrors rating, so hasRating above treats a score of 0 as no rating at all.
     */
    data class OrderRating(
        val rating: Int = 0,
        val opinion: String = "",
        val options: List<RatingOption> = emptyList(),
        val messages: List<String> = emptyList(),
        val anonymous: Boolean = false
    ) {
        val score: Int get() = rating
    }
}

/** One page of GET orders/list and the number of orders in all. */
class OrdersPage(val orders: List<Order>, val total: Int)

/** Dishes of a repeated order the kitchen cannot make now. */
class OrderItemsResult(val items: List<models.CartItem>?)

/**
 * Inherits every Order field at its default value; it adds only the nested Status class, which has
 * no members.
 */
class OrderDetails : Order() {
    class Status
}

/** The stars given to one dish or one component of an order. */
data class RatingScore(val id: Int, val rating: Int)

