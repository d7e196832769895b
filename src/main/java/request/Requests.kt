/*
 * Declares the payloads sent to the backend. Each data class holds one call's fields and gets
 * equals, hashCode and copy from Kotlin, so two bodies with equal fields are equal. ScoreRequest
 * is a plain class and compares by identity, and the remaining plain classes declare no fields.
 * Nullable fields defaulting to null, as in BonusCardBody and UpdateProfileRequest, let a caller
 * set only what it changes: UpdateProfileRequest(subscribeSms = true) leaves the other five fields
 * null.
 */
package request

/** POST cart/additionalProducts: the count of each addition of the cart. */
data class AdditionalItemsBody(val items: List<Item>) {
    /**
     * Each addition goes as one Item; two of addition 3 is Item(3, 2).
     */
    data class Item(val id: Int, val count: Int)
}
/**
 * Like the other classes here with no fields, it holds no data.
 */
class AdditionalItemsRequest
/**
 * cityId is nullable, so a point can be sent without a city.
 */
data class AddressByCoordinatesBody(val latitude: Double, val longitude: Double, val cityId: Int?)
class AddressByCoordinatesRequest
/** POST user/register or user/addBonusCard: the card holder; birthday as "yyyy-MM-dd". */
data class BonusCardBody(
    val name: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val gender: Int? = null,
    val birthday: String? = null
)
class BonusCardRequest
class CancelOrderBody
/** POST orders/cancel: the order, the reason with the comment, and the user's confirmation. */
data class CancelOrderRequest(val orderId: Int, val reason: String, val isConfirmed: Boolean)
class CardRequest
/** Names one of the user's saved cards (user/setDefaultCardId, user/deleteCardToken). */
data class CardTokenBody(val cardId: Int)
/** A change of the cart: [count] is added to the line of the same dish, modifiers and options; with [id], it sets that line's count. */
data class CartItemRequest(
    val productId: Int,
    val count: Int,
    val modifiers: List<ModifierRequest>? = null,
    val options: List<Int>? = null,
    val id: Int? = null
)

/**
 * count defaults to 1, so ModifierRequest(5) is modifier 5 with count 1.
 */
data class ModifierRequest(val id: Int, val count: Int = 1)
/** POST cart/deliveryTime: when the order is wanted; null: as soon as possible. */
data class CartTimeBody(val deliveryDate: java.util.Date?)
class CartTimeRequest
/** POST cart/city: the cart's new city. */
data class CityBody(val cityId: Int)
class CityRequest
/** POST cart/compensations: the ids of the compensations applied to the cart. */
data class CompensationsBody(val ids: List<Int>)
class CompensationsRequest
class CoordinatesRequest
/**
 * Only cityId is required; street and house may be null.
 */
data class CoordinatesRequestBody(val cityId: Int, val street: String?, val house: String?)
/** POST cart/send: makes an order of the cart; [change] is the banknote cash is paid with (0: no change). */
data class CreateOrderBody(
    val email: String?,
    val change: Int,
    val isConfirmed: Boolean,
    val card: model.PaymentCard? = null,
    val paymentToken: String? = null
)
class CreateOrderRequest
class DeletePromoEventRequest
class DiscountOrderBody
class DiscountRequest
class EcoBody
class EcoOptionsRequest
/** POST info/feedback: the text and the ids of the uploaded photos. */
data class FeedbackBody(val type: Int, val name: String?, val message: String, val attachments: List<Int>)
class FeedbackRequest
/** POST cart/ingredientChangeApproval: the change of ingredients the user approves. */
data class IngredientApprovalBody(val id: Int)
class IngredientApprovalRequest
class ItemBody
class ItemsBody
class ItemsRequest
class KitchenCommentsBody
class KitchenCommentsRequest
/** POST cart/delivery: "delivery" to [address] or "self" from [departmentId], in [cityId]. */
data class OrderTypeBody(
    val cityId: Int,
    val deliveryType: model.DeliveryMethod.DeliveryType,
    val departmentId: Int?,
    val address: delivery.DeliveryAddress?
)
class OrderTypeRequest
class OrdersScoreBody
/** POST cart/paidByBonus: the bonus points to pay the order with. */
data class PayByBonusBody(val amount: Int)
class PayByBonusRequest
data class PaymentTypeBody(val paymentType: String?)
class PaymentTypeRequest
class PersonsCountBody
class PersonsCountRequest
class PhoneBody
class PhoneRequest
class ProfileEntity
/** A promo line of the cart, by its id. */
data class PromoEventBody(val id: Int)
/** A promo event to apply, by its id. */
data class PromoEventsBody(val id: Int)
class PromoEventsRequest
data class PromocodeBody(val promocode: String)
class PromocodeRequest
class LogBody
class PushReceivedBody
class PushTokenBody
/**
 * Every field is non-null, so a token must be given even when isEnabled is false.
 */
data class PushTokenRequest(val token: String, val isEnabled: Boolean, val type: String)
/**
 * Both ids are non-null strings.
 */
data class ReceivedPushRequest(val messageId: String, val userId: String)
data class RemoveAddressBody(val id: Int)
class RemoveAddressRequest
class RemoveHistoryBody
/** The search query to drop from the user's history. */
data class RemoveHistoryRequest(val query: String)
/** POST orders/score: the order's rating and the stars of its dishes and their components. */
class ScoreRequest(val orderId: Int, val rating: entity.Order.OrderRating, val items: List<entity.RatingScore>)
class SelfCarArrivedBody
/** POST orders/currentOrderMessage: the user of the current self-car order has arrived at the restaurant. */
data class SelfCarArrivedRequest(val message: String = "arrived")
/** Asks the backend to send a code to [phone] by [type] (the server's key of the auth type). */
data class SendSmsRequest(val phone: String, val type: String)
class SmsCheckBody
class SmsCodeBody
/** The code typed for [phone], or the [token] pushed through the auth socket. */
data class SmsCodeRequest(val phone: String, val code: String?, val token: String?)
/** POST geo/suggest: the typed [query], the city, the delivery type and the map's point, when it has one. */
data class SuggestBody(val query: String, val cityId: Int, val deliveryType: model.DeliveryMethod.DeliveryType, val latitude: Double?, val longitude: Double?)
class SuggestRequest
class TipsBody
/** POST orders/tips: a tip of [amount] to the order's courier, paid by [paymentType] (a Google Pay token when given). */
data class TipsRequest(val orderId: Int, val amount: Int, val paymentType: String?, val token: String?, val cryptogram: String?)
/** POST user/profile: the fields of the profile form; birthday as "yyyy-MM-dd". */
data class UpdateProfileRequest(
    val name: String? = null,
    val lastName: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val subscribeSms: Boolean? = null,
    val subscribeEmail: Boolean? = null
)
