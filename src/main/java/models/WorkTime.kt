/*
 * Holds a day's opening and closing times as text, either of which may be null.
 */
package models

/** Working hours of a day: "10:00" to "23:00". */
data class WorkTime(private val startTime: String?, private val endTime: String?) {
    /**
     * Returns the text as stored, without parsing it.
     */
    fun startTime(): String? = startTime

    fun endTime(): String? = endTime
}
