/*
 * Plain response holders that the network layer fills from the backend's JSON; the Gson
 * SerializedName on CourierRoute.Kind shows the mapping goes through Gson. Every constructor
 * parameter has a default, so each class also gets a no-argument constructor. A key missing from
 * the answer then leaves its field at that default: an empty list, null, false or zero. The only
 * behavior here is CourierRoute's accessor methods, which return its properties as they are.
 */
package response

class AdditionalSales
data class AdditionalSalesResponse(val groups: List<entity.ProductGroup> = emptyList())
/** The session token of the user who confirmed the code. */
data class AuthResult(val token: String? = null, val user: model.User? = null)
/**
 * An answer without the flag reads as a failed cancel, since success defaults to false.
 */
data class CancelOrderResponse(val success: Boolean = false)
class CancelResult
/** The user's saved cards after a change to them. */
data class CardResult(val cards: List<model.User.Card> = emptyList())
/** The user's support chat: its state and the operator who answers. */
data class Chat(
    val isClosed: Boolean = false,
    val isFinished: Boolean = false,
    val rating: Int? = null,
    val operator: ChatOperator = ChatOperator()
)
/**
 * Both fields are null when the backend names no operator. Chat's default operator is such an
 * empty one, so an answer without an operator key still gives an object to read.
 */
data class ChatOperator(val name: String? = null, val avatarUrl: String? = null)
/** GET chat/getOpenedChat: the opened chat, null when none is open. */
data class ChatResponse(val chat: Chat? = null)
/** GET cities/list. */
data class Cities(val cities: List<models.City> = emptyList())
/**
 * A missing coordinate reads as 0.0, the same as a real zero, not as absent.
 */
data class Coordinates(val latitude: Double = 0.0, val longitude: Double = 0.0)
/**
 * GET geo/courierRoute: the courier's reported positions since from_time ([track], oldest first, times in
 * seconds), the points still to reach ([stops]) and the backend's time.
 */
class CourierRoute(
    val kind: Kind = Kind.COURIER,
    val serverTime: Long = 0,
    val track: List<Point> = emptyList(),
    val stops: List<Point?> = emptyList()
) {
    /**
     * The JSON strings courier and cafe map to these constants through SerializedName.
     */
    enum class Kind { @com.google.gson.annotations.SerializedName("courier") COURIER, @com.google.gson.annotations.SerializedName("cafe") CAFE }

    /**
     * time is null for a point sent without one; stops may also hold null entries, unlike track.
     */
    class Point(val lat: Double = 0.0, val lon: Double = 0.0, val time: Long? = null) {
        /**
         * Accessor methods that hand back the properties unchanged; type, timestamp, trail and
         * points below do the same for the route's own properties.
         */
        fun lat() = lat
        fun lon() = lon
        fun time() = time
    }

    fun type() = kind
    fun timestamp() = serverTime
    fun trail() = track
    fun points() = stops
}
data class Departments(val departments: List<model.Department> = emptyList())
/** POST info/feedbackUpload: the attachment id of the uploaded image. */
data class ImageUpload(val id: Int = 0)
/** GET user/getMessages: a page of the chat history, newest first. */
data class Messages(val messages: List<models.ChatMessage> = emptyList())
class OrderTypeResponse
/** POST cart/delivery: the cart and the lines that left it (not offered in the city). */
data class OrderTypeResult(val cart: models.Cart? = null, val cartItems: List<models.CartItem>? = null)
/** GET orders/list: a page of orders and the number of orders in all. */
class Orders(val orders: List<entity.Order> = emptyList(), val total: Int = 0)
class OrdersList
/** A route of the routing service through given points: its points and the cost (seconds) of each leg. */
class OsmRoute(val points: List<Point> = emptyList(), val costs: List<Double> = emptyList()) {
    /**
     * Unlike CourierRoute.Point, it has no time and no accessor methods.
     */
    class Point(val lat: Double = 0.0, val lon: Double = 0.0)
}
/**
 * Each value is nullable, so a missing one stays null rather than reading as a zero price, time or
 * minimum.
 */
data class PriceTime(val deliveryPrice: Float? = null, val deliveryMinutes: Int? = null, val minOrderAmount: Float? = null)
/** The server keys of the auth types the backend offers. */
data class RegisterTypes(val types: List<String> = emptyList())
class ScoreInfo
/** GET orders/scoreOrderInfo: the caller's finished order that waits for a rating, null when there is none. */
data class ScoreOrderInfo(val order: model.OrderRate? = null)
class ScoreResponse
class ScoreResult
/** The user's recent search queries, newest first. */
data class SearchHistory(val items: List<String> = emptyList())
/**
 * Both simple answers default success to false, so an answer without it counts as a failure.
 */
data class SimpleResponse(val success: Boolean = false)
data class SimpleResult(val success: Boolean = false)
/** Seconds until another code may be asked for. */
data class SmsCodeResponse(val retrySeconds: Long = 0)
class SmsCodeResult
/** Messenger links that carry the login code to the backend's bot. */
data class SocketInfo(val whatsappLink: String? = null, val whatsappWebLink: String? = null, val telegramLink: String? = null, val telegramWebLink: String? = null)
class SocketResult
/** The addresses geo/suggest found for the text, nearest first. */
data class Suggestions(val suggestions: List<delivery.DeliveryAddress> = emptyList())
class UploadResponse
/** GET address: the user's saved addresses. */
data class UserAddresses(val addresses: List<delivery.DeliveryAddress> = emptyList())
