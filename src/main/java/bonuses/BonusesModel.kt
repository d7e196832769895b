/*
 * Carries the bonus state as plain values. The checkout figures are private, are read through
 * functions, and default to 0 and false when only the balance text is known.
 */
package bonuses

/**
 * The user's bonuses: shown when the program is on; [amount] is the balance as the backend sends it.
 * At checkout also the balance in points, how many the order takes at most ([maximum], [available]),
 * how many are chosen, and the points the order will bring ([forecast]).
 */
data class BonusesModel(
    val isEnabled: Boolean,
    val isRegistered: Boolean,
    val amount: String?,
    private val balance: Int = 0,
    private val available: Int = 0,
    private val chosen: Int = 0,
    private val maximum: Int = 0,
    private val isPartialPaymentAllowed: Boolean = false,
    private val forecast: Int = 0
) {
    /**
     * Equality and copy cover the private fields too, so two models that differ only in chosen are
     * not equal.
     */
    fun balance(): Int = balance

    fun available(): Int = available

    fun chosen(): Int = chosen

    fun maximum(): Int = maximum

    fun isPartialPaymentAllowed(): Boolean = isPartialPaymentAllowed

    fun forecast(): Int = forecast
}
