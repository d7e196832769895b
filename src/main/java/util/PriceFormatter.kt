/*
 * Formats money and bonus points with fixed Russian grouping; formatPrice and formatAmount only
 * forward to format.
 */
package util

import java.util.Locale

object PriceFormatter {
    private val locale = Locale("ru")

    /** A whole amount as "1 500 ₽", a fractional one with two decimals. */
    fun format(price: Number): String {
        val value = price.toDouble()
        // 1500.0 goes through Long to drop the fraction, while 12.5 keeps two decimals as "12,50".
        val text = if (value % 1.0 == 0.0) "%,d".format(locale, value.toLong()) else "%,.2f".format(locale, value)
        return "$text ₽"
    }

    fun formatPrice(price: Number): String = format(price)

    fun formatAmount(amount: Number): String = format(amount)

    /** Bonus points as "1 500". */
    fun formatBonus(points: Int): String = "%,d".format(locale, points)
}
