/*
 * Builds address and date strings. Every date format uses Russian month and weekday names, with a
 * new SimpleDateFormat per call. formatTime(minutes, zone) adds minutes × 60 000 ms to now, so 90
 * at 17:10 gives 18:40. A null zone keeps the device's zone, and an unknown zone id falls back to
 * GMT.
 */
package formatting

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.obterel.android.R

object CityFormatter {
    /** "Город, улица". */
    fun formatAddress(context: Context, cityName: String, street: String): String =
        context.getString(R.string.home_address_format, cityName, street)
}

object DateFormatter {
    /**
     * Patterns in SimpleDateFormat syntax: MMMM is the full month name, MMM the short one, EEEE
     * the weekday.
     */
    enum class Pattern(val value: String) {
        DATE_DAY_SHORT_MONTH_YEAR("d MMM yyyy"),
        DATE_DAY_MONTH_TIME("d MMMM, HH:mm"),
        DATE_DAY_FULL_MONTH_YEAR("d MMMM yyyy"),
        DATE_BIRTHDAY("dd.MM.yyyy"),
        DATE_DAY_OF_WEEK_DAY_FULL_MONTH("EEEE, d MMMM"),
        DATE_DAY_MONTH_DOTTED("dd.MM"),
        TIME("HH:mm")
    }

    /** "18:40". */
    fun formatTime(date: Date): String = SimpleDateFormat("HH:mm", Locale("ru")).format(date)

    /** "d MMMM, HH:mm". */
    fun format(date: Date): String = format(Pattern.DATE_DAY_MONTH_TIME, date)

    /**
     * Because each call makes its own formatter, no instance is shared between threads. The
     * device's default time zone applies.
     */
    fun format(pattern: Pattern, date: Date): String = SimpleDateFormat(pattern.value, Locale("ru")).format(date)

    /** The clock time [minutes] from now, in [timeZone] when given: "18:40". */
    fun formatTime(minutes: Int, timeZone: String?): String = SimpleDateFormat("HH:mm", Locale("ru"))
        .apply { timeZone?.let { setTimeZone(java.util.TimeZone.getTimeZone(it)) } }
        .format(Date(System.currentTimeMillis() + minutes * 60_000L))
}
