/*
 * Maps the codes of saved payment types to enum values; fromCode gives null for a null or unknown
 * code.
 */
package payment

/** A payment type that pays with what the user saved: a card, or a bank of the fast payment system. */
enum class SavedPaymentType(val code: String) {
    SAVED_CARD("saved_card"), SAVED_SBP("saved_sbp");

    companion object {
        fun fromCode(code: String?): SavedPaymentType? = values().firstOrNull { it.code == code }
    }
}
