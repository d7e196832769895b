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
class Coordinates
class CourierRoute
class Departments
class ImageUpload
class Messages
class OrderTypeResponse
class OrderTypeResult
class Orders
class OrdersList
class OsmRoute
class PriceTime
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
