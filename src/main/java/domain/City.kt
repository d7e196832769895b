package domain

/** A city the backend serves (GET cities/list) and where its centre is. */
data class City(
    val id: Int = 0,
    val name: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
