package response

class AdditionalSales
data class AdditionalSalesResponse(val groups: List<entity.ProductGroup> = emptyList())
class AuthResult
class CancelOrderResponse
class CancelResult
class CardResult
class Chat
class ChatResponse
class Cities
class Coordinates
class CourierRoute
data class Departments(val departments: List<model.Department> = emptyList())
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
class ScoreResponse(val success: Boolean = false)
class ScoreResult
/** The user's recent search queries, newest first. */
data class SearchHistory(val items: List<String> = emptyList())
data class SimpleResponse(val success: Boolean = false)
class SimpleResult
class SmsCodeResponse
class SmsCodeResult
class SocketInfo
class SocketResult
class Suggestions
class UploadResponse
class UserAddresses
