package model

/** A restaurant the order can be picked up from (GET cities/departments). */
data class Department(
    val id: Int = 0,
    val cityId: Int = 0,
    val name: String = "",
    val address: String = "",
    val phone: String? = null,
    val workTime: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val isVisible: Boolean = true
)
