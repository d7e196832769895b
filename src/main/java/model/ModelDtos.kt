package model

class UserProfile

data class User(
    val id: Int? = null,
    val name: String? = null,
    val phone: String? = null
)

data class CartPayType(val id: Int? = null, val name: String? = null)

data class SpbPaymentModel(val orderId: Int? = null, val url: String? = null)

enum class PaymentTypeAdditionally { CARD, GOOGLE_PAY, SBP }
