/*
 * Formats card input as it is typed. CardMaskWatcher is an InputFilter that rebuilds the field's
 * would-be text, passes its digits to MaskBuilder, and remembers the last text for text().
 */
package formatter

import android.text.InputFilter
import android.text.Spanned
import mask.MaskBuilder

/** A card field's text as its mask lays it out. */
interface CardFormatter {
    fun text(): CharSequence
}

/** Lays the expiry typed into its field out as the mask says ("1234" → "12/34"). */
class CardMaskWatcher(private val mask: MaskBuilder) : InputFilter, CardFormatter {
    private var current: CharSequence = ""

    override fun text(): CharSequence = current

    /**
     * Builds the text the edit would leave, keeps its digits and formats them. For example, dest
     * "12" with "3" typed at the end gives "12/3". The filter then returns "/3" in place of the
     * "3", while returning null keeps the typed text unchanged.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val typed = source.subSequence(start, end).toString()
        val result = dest.substring(0, dstart) + typed + dest.substring(dend)
        val digits = result.filter { it.isDigit() || !mask.isStrict }.filter(Char::isDigit)
        val formatted = mask.format(digits)
        // Typing at the end takes the rest of the mask; other edits stay as typed.
        return if (dstart == dest.length && formatted.startsWith(dest)) {
            current = formatted
            formatted.substring(dest.length)
        } else {
            current = result
            null
        }
    }
}
