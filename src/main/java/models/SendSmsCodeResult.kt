/*
 * Tells the caller how long to wait before a new SMS code may be requested.
 */
package models

/** The code is on its way; another may be asked for after [retrySeconds]. */
class SendSmsCodeResult(private val retrySeconds: Long) {
    /**
     * The wait is in seconds.
     */
    fun retrySeconds(): Long = retrySeconds
}
