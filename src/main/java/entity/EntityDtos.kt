package entity

class Address {
    class DeliveryInfo
    class DeliveryInfoRequest
}
class Banners(val banners: List<Banner> = emptyList())

/** A promo banner of the home screen's strip, or a story of a promo page (info/promoPage/{id}) with its target. */
data class Banner(
    val id: Int = 0,
    val title: String? = null,
    val imageUrl: String? = null,
    val backgroundColor: String? = null,
    val imageScale: String? = null,
    val type: String? = null,
    val link: String? = null,
    val targetId: Int? = null,
    val extra: Int? = null
)

/** The bonus program: its rules, its levels by spent sum, and the days of the banner. */
data class BonusProgram(
    val id: Int = 0,
    val title: String = "",
    val days: Int = 0,
    val rules: List<Rule> = emptyList(),
    val levels: List<Level> = emptyList()
) : java.io.Serializable {
    data class Rule(val text: String = "") : java.io.Serializable

    /** A level reached once [targetSum] is spent; it earns [percent] of each order back. */
    data class Level(val id: Int = 0, val name: String = "", val targetSum: Float? = null, val percent: Int = 0) :
        java.io.Serializable
}
class CreateOrderResult
class GiftItem
class InfoPage
class Order(val id: Int = 0)
class OrderDetails {
    class Status
}

