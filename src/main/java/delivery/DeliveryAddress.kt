package delivery

data class DeliveryAddress(
    val cityId: Int? = null,
    val cityName: String? = null,
    val street: String? = null,
    val house: String? = null,
    val flat: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
)
