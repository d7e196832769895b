package ru.obterel.android.data.Utility

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Each instance keeps its own three formats, which use the device default locale and the time zone
 * that is the default at each use (BaseActivity sets it after the instance is made).
 * They are not thread-safe, so they share the lock below.
 */
class DateTypeAdapter : JsonDeserializer<Date>, JsonSerializer<Date> {
    private val isoFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    private val spaceFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val shortFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    private fun inDefaultZone() = listOf(isoFormat, spaceFormat, shortFormat).forEach { it.timeZone = TimeZone.getDefault() }

    // DateFormat is not thread-safe, so parsing is done under the lock of isoFormat
    private fun parseDate(json: JsonElement): Date {
        // All three formats are used under this single lock. Any new format must also be parsed
        // inside it.
        synchronized(isoFormat) {
            inDefaultZone()
            try {
                return isoFormat.parse(json.asString)
            } catch (e: ParseException) {
                try {
                    return spaceFormat.parse(json.asString)
                } catch (e: ParseException) {
                    try {
                        return shortFormat.parse(json.asString)
                    } catch (e: ParseException) {
                        // Only the last format's ParseException is kept as the cause. Input that
                        // matches none of the three patterns fails here.
                        throw JsonSyntaxException(json.asString, e)
                    }
                }
            }
        }
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // Number and boolean primitives pass this check but then fail parsing, because their
        // string form matches no pattern.
        if (json !is JsonPrimitive) {
            throw JsonParseException("The date should be a string value")
        }
        return parseDate(json)
    }

    override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        if (src == null) {
            return null
        }
        // Output always uses the 'T' pattern at second precision. Milliseconds are dropped, and
        // space-separated input is not echoed back in the form it came in.
        synchronized(isoFormat) {
            inDefaultZone()
            val dateFormatAsString = isoFormat.format(src)
            return JsonPrimitive(dateFormatAsString)
        }
    }
}
