/*
 * Logs a throwable with its stack trace at warning level.
 */
package logging

import android.util.Log

/** Writes errors the user is not shown in full to the log. */
object ErrorLogger {
    fun logError(e: Throwable) {
        Log.w("ErrorLogger", e)
    }
}
