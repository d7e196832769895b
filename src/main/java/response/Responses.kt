package response

class AdditionalSales
data class AdditionalSalesResponse(val groups: List<entity.ProductGroup> = emptyList())
class AuthResult
class CancelOrderResponse
class CancelResult
class CardResult
class Chat
class ChatResponse
/** GET cities/list. */
data class Cities(val cities: List<models.City> = emptyList())
data class Coordinates(val latitude: Double = 0.0, val longitude: Double = 0.0)
class CourierRoute
data class Departments(val departments: List<model.Department> = emptyList())
class ImageUpload
class Messages
class OrderTypeResponse
/** POST cart/delivery: the cart and the lines that left it (not offered in the city). */
data class OrderTypeResult(val cart: models.Cart? = null, val cartItems: List<models.CartItem>? = null)
class Orders
class OrdersList
class OsmRoute
data class PriceTime(val deliveryPrice: Float? = null, val deliveryMinutes: Int? = null, val minOrderAmount: Float? = null)
class RegisterTypes
class ScoreInfo
class ScoreOrderInfo
class ScoreResponse
class ScoreResult
/** The user's recent search queries, newest first. */
data class SearchHistory(val items: List<String> = emptyList())
data class SimpleResponse(val success: Boolean = false)
data class SimpleResult(val success: Boolean = false)
class SmsCodeResponse
class SmsCodeResult
class SocketInfo
class SocketResult
class Suggestions
class UploadResponse
/** GET address: the user's saved addresses. */
data class UserAddresses(val addresses: List<delivery.DeliveryAddress> = emptyList())
