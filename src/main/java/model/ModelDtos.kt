/*
 * Holds the user's profile with bonus card and saved cards, and the restaurant departments.
 * Accessor methods turn nullable fields into plain defaults for callers.
 */
package model

class UserProfile

data class User(
    val name: String? = null,
    val phone: String = "",
    val cardInfo: CardInfo? = null,
    val bonusCard: BonusCard? = null,
    val cards: List<UserCard> = emptyList(),
    val cardNumber: String? = null,
    val bonusCardNumber: String? = null,
    val lastName: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val subscribeSms: Boolean? = null,
    val subscribeEmail: Boolean? = null
) {
    /** The bonus card's balance: points as the backend writes them, and their sum in roubles; its level by spent sum. */
    data class CardInfo(
        val points: String? = null,
        val sum: Double? = null,
        val balance: String? = null,
        val cardNumber: String? = null,
        val contractNumber: Int = 0,
        val levelId: Int? = null,
        val spentSum: Float = 0f,
        val nextLevelSum: Float = 0f
    )

    /** A card the user kept from a paid order: its [mask] ("•••• 1234"), payment system, and whether it is paid with by default. */
    data class Card(val id: Int? = null, val mask: String? = null, val paymentSystem: String? = null, val isDefault: Boolean = false) {
        fun id(): Int? = id

        /**
         * A missing payment system reads as "".
         */
        fun paymentSystem(): String = paymentSystem.orEmpty()

        /**
         * Takes the last four characters of the mask, so "•••• 1234" gives "1234"; a null mask
         * gives "" and a shorter one comes back whole.
         */
        fun lastDigits(): String = mask.orEmpty().takeLast(4)
    }
}

data class BonusCard(val number: String? = null)

/**
 * UserCard and User.Card are the same class.
 */
typealias UserCard = User.Card

data class Department(
    val id: Int = 0,
    val cityId: Int = 0,
    val name: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val workTime: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isVisible: Boolean = false
) {
    /** How the department is named to the user. */
    val number: String get() = name.orEmpty()
    /**
     * A missing coordinate reads as 0.0, so lat, lon, lat() and lon() never return null.
     */
    val lat: Double get() = latitude ?: 0.0
    val lon: Double get() = longitude ?: 0.0
    fun id() = id
    fun lat() = lat
    fun lon() = lon
}

/**
 * Both fields may be null when the backend leaves them out.
 */
data class CartPayType(val id: Int? = null, val name: String? = null)

data class SpbPaymentModel(val orderId: Int? = null, val url: String? = null)

enum class PaymentTypeAdditionally { CARD, GOOGLE_PAY, SBP }
