package model

import java.util.Date

/** A story of the home screen's strip, made from one of the backend's banners. */
data class Story(val id: Int, val title: String)

/** A finished order the user may rate from the home screen. */
data class OrderRate(
    val orderId: Int = 0,
    val number: String = "",
    val date: Date = Date(),
    val photos: List<String> = emptyList()
)
