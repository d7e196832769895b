/*
 * Shapes and checks Russian phone numbers; the check keeps only digits, so "+7 (999) 123-45-67"
 * passes and "8 999 123 45 67" fails.
 */
package utils

import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot

object PhoneMask {
    /** The mask of the phone fields: a Russian number, "+7 (___) ___-__-__". */
    fun phoneMask(): Array<Slot> = PredefinedSlots.RUS_PHONE_NUMBER

    /** A Russian mobile number: 11 digits starting with 7 ("79991234567"). */
    fun isValidPhone(phone: String?): Boolean = phone != null && phone.filter(Char::isDigit).matches(Regex("7\\d{10}"))
}
