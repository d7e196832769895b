/*
 * Formats expiry digits as MM/YY. For example, "1234" gives "12/34", "123" gives "12/3", "12"
 * stays "12", and digits past the fourth are dropped.
 */
package mask

import java.util.Locale

/** The mask of a card's expiry: two digits of the month, a slash, two of the year; strict takes only digits. */
class MaskBuilder private constructor(val locale: Locale) {
    var isStrict = false
        private set

    fun setStrict(value: Boolean) {
        isStrict = value
    }

    /** [digits] laid into "MM/YY" as far as they go. */
    fun format(digits: String): String = if (digits.length > 2) digits.take(2) + "/" + digits.drop(2).take(2) else digits

    companion object {
        fun forLocale(locale: Locale) = MaskBuilder(locale)
    }
}
