/*
 * Formats phone digits into a mask: each insert call appends its digits, and toString walks the
 * format filling slots in order.
 */
package phone

/** A phone number laid out by a format; toString() gives the formatted text. */
interface PhoneNumber

/**
 * Fills the "_" slots of [format] with the digits inserted. A leading country digit (7 or 8) of an
 * 11-digit number is dropped, since the format holds the country code. With [terminated], the text
 * ends after the last filled slot.
 */
class PhoneNumberBuilder(private val format: String, private val terminated: Boolean) : PhoneNumber {
    private val digits = StringBuilder()

    fun insert(number: String) {
        var d = number.filter { it.isDigit() }
        // The check runs per call: "8 (912) 345-67-89" gives 89123456789, stored as 9123456789.
        if (d.length == 11 && (d[0] == '7' || d[0] == '8')) d = d.substring(1)
        digits.append(d)
    }

    override fun toString(): String {
        val out = StringBuilder()
        var next = 0
        for (ch in format) {
            if (ch == '_') {
                // Digits beyond the last slot are never written; with only 912 inserted,
                // terminated gives "+7 (912)" after trimEnd, otherwise "+7 (912) ___-__-__".
                if (next >= digits.length) {
                    if (terminated) break
                    out.append(ch)
                } else out.append(digits[next++])
            } else out.append(ch)
        }
        return out.toString().trimEnd()
    }
}
