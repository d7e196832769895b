/*
 * A payment method as the backend sends it. Its code picks a Type, and any code no entry lists
 * gives UNDEFINED.
 */
package entity

data class PaymentMethod(
    val code: String? = null,
    val name: String? = null
) {
    val type: Type get() = Type.fromCode(code)
    val title: String? get() = name

    enum class Type(val code: String?) {
        UNDEFINED(null), CASH("cash"), ONLINE("online"), GPAY("gpay"), SBP("sbp");

        companion object {
            fun fromCode(code: String?): Type = values().firstOrNull { it.code == code } ?: UNDEFINED
        }
    }
}
