package entity

/** An address as the backend sends and takes it (geo/address, address/edit). */
data class Address(
    val id: Int? = null,
    val cityId: Int? = null,
    val cityName: String? = null,
    val street: String? = null,
    val house: String? = null,
    val flat: String? = null,
    val entrance: String? = null,
    val floor: String? = null,
    val comment: String? = null,
    val isPrivateHouse: Boolean = false,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) {
    class DeliveryInfo
    class DeliveryInfoRequest
}
class Banners(val banners: List<Banner> = emptyList())

/** A promo banner of the home screen's strip. */
data class Banner(val id: Int = 0, val title: String? = null, val imageUrl: String? = null)

class BonusProgram
class CreateOrderResult
class GiftItem
class InfoPage
class Order(val id: Int = 0)
class OrderDetails {
    class Status
}

