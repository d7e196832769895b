/*
 * Parses trimmed text as numbers; a decimal such as 1500.7 is cut to 1500, not rounded.
 */
package parsing

object NumberParser {
    /** The whole number in [text] ("1500", "1500.0"), or null. */
    fun toIntOrNull(text: String?): Int? = text?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

    /** Whether [text] is a number as a whole ("401", "1.5"). */
    fun isNumeric(text: String): Boolean = text.trim().toDoubleOrNull() != null
}
