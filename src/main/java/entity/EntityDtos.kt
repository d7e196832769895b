package entity

class Address {
    class DeliveryInfo
    class DeliveryInfoRequest
}
class Banners(val banners: List<Banner> = emptyList())

/** A promo banner of the home screen's strip. */
data class Banner(val id: Int = 0, val title: String? = null, val imageUrl: String? = null)

class BonusProgram
class CreateOrderResult
/** A gift chosen for the promo line [promoId]. */
data class GiftItem(val promoId: Int, val productId: Int, val count: Int)
class InfoPage
class Order(val id: Int = 0)
class OrderDetails {
    class Status
}

