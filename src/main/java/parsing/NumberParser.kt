package parsing

object NumberParser {
    /** The whole number in [text] ("1500", "1500.0"), or null. */
    fun toIntOrNull(text: String?): Int? = text?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
}
