/*
 * Describes the backend's cart with its lines, additions, promo lines, compensations, bonuses and
 * delivery details. Accessor methods give callers ready values: compensations() keeps only the
 * applied ones, and the price methods widen the integer sums to Double. The smaller classes
 * describe the parts of a line, an addition group, a promo line with its gifts, and an ingredient
 * change awaiting approval. All fields have defaults, so Gson can leave out any of them.
 */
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
    val isLoading: Boolean = false,
    /** Groups of additions (sauces, chopsticks) with the counts chosen. */
    val groups: List<CartGroup>? = null,
    /** Promo codes and promo events applied to the cart. */
    val promoLines: List<CartLine> = emptyList(),
    /** Discount of the promo lines; [total] is counted with it. */
    val discount: Int = 0,
    /** Dishes of a repeated order the cart could not take (cart/repeatLastOrder). */
    val unavailableItems: List<CartItem> = emptyList(),
    /** Changes of ingredients the kitchen asks the user to approve. */
    val ingredients: List<StopListMessage> = emptyList(),
    /** The sum of the dishes before discounts. */
    val subtotal: Int = 0,
    val deliveryAddress: delivery.DeliveryAddress? = null,
    /** Compensations the backend offers, and the ids of those applied. */
    val compensations: List<model.Compensation> = emptyList(),
    val compensationIds: List<Int> = emptyList(),
    val bonusesGained: Int = 0,
    val bonusesLost: Int = 0,
    /** Bonus points paid; at most [maxBonusPercent] % of the order. */
    val paidByBonus: Int = 0,
    val maxBonusPercent: Int = 0,
    val deliveryDate: java.util.Date? = null,
    val minDate: java.util.Date? = null,
    val selfCarInfo: String? = null,
    /** A pickup point that has the order ready sooner than delivery, when there is one. */
    val closestSelf: model.SelfDeliveryInfo? = null
) {
    class CartFlags

    /**
     * Null when the cart has no delivery method or the method has no type.
     */
    val deliveryType: DeliveryMethod.DeliveryType? get() = deliveryMethod?.type

    fun deliveryType(): DeliveryMethod.DeliveryType? = deliveryType

    fun subtotal(): Int = subtotal

    fun total(): Int = total

    fun discount(): Int = discount

    fun bonusesGained(): Int = bonusesGained

    fun bonusesLost(): Int = bonusesLost

    /**
     * Keeps the offered compensations whose id is in compensationIds, in the offered order; an id
     * with no offered compensation adds nothing.
     */
    fun compensations(): List<model.Compensation> = compensations.filter { it.id in compensationIds }

    /**
     * Never null; an absent price reads as 0.0.
     */
    fun deliveryPrice(): Double? = deliveryPrice.toDouble()

    /**
     * Measured against orderSum(): with subtotal 1500 and discount 200 that is 1300.0, so a
     * threshold of 1500.0 is not yet reached.
     */
    fun freeDeliveryThreshold(): Double? = freeDeliveryFrom.toDouble()

    /** The sum the free-delivery threshold is measured against: the dishes less discounts. */
    fun orderSum(): Double = (subtotal - discount).toDouble()

    fun deliveryDate(): java.util.Date? = deliveryDate

    fun minDate(): java.util.Date? = minDate

    /** The earliest time the order can come. */
    fun minimumDeliveryTime(): java.util.Date? = minDate

    fun selfCarInfo(): String? = selfCarInfo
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
    val options: List<Int> = emptyList(),
    val isHidden: Boolean = false,
    /** How many the kitchen can make now; null: no limit. */
    val stopLimit: Int? = null,
    val ingredientIds: List<Int> = emptyList()
) {
    /** A modifier as the product card sends it to the cart. */
    data class CartRequestModifier(val id: Int, val name: String, val groupId: Int, val isFree: Boolean, val count: Int)
}

/**
 * The cart's own modifier, a separate class from CatalogItemModel.CartItemModifier, which holds
 * the catalog's selection state; count defaults to 1.
 */
data class CartItemModifier(
    val id: Int = 0,
    val groupId: Int = 0,
    val name: String = "",
    val price: Int = 0,
    val count: Int = 1
)

/** A group of additions to the order and what is chosen of it. */
data class CartGroup(val id: Int = 0, val name: String = "", val price: Int = 0, val items: List<CartGroupItem> = emptyList())

/**
 * count is how many of the addition are chosen.
 */
data class CartGroupItem(val id: Int = 0, val name: String = "", val price: Int = 0, val count: Int = 0)

/** A promo code or promo event of the cart; [bonus] holds the gifts chosen for it. */
data class CartLine(
    val id: Int = 0,
    val code: String = "",
    val title: String = "",
    val text: String = "",
    val type: String = "",
    val status: Status = Status.ACTIVE,
    val isCombinable: Boolean = true,
    val bonus: Bonus? = null,
    val errorMessage: String? = null
) {
    /**
     * A line with no status from the backend reads as ACTIVE.
     */
    enum class Status { ACTIVE, INACTIVE, ERROR }

    /**
     * Gifts of a promo line; maxCount is how many may be picked.
     */
    data class Bonus(val maxCount: Int = 0, val items: List<BonusItem> = emptyList())

    data class BonusItem(val id: Int = 0, val name: String = "", val price: Int = 0, val count: Int = 0)
}

/** A gift chosen for a promo event. */
data class SelectedGift(val promoId: Int, val productId: Int, val count: Int)

/** A change of an ingredient ([ingredientId]) the user approves by [id] (POST cart/ingredientChangeApproval). */
data class StopListMessage(val id: Int = 0, val ingredientId: Int = 0, val text: String = "", val isApproved: Boolean = false)
