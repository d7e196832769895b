/*
 * Signals a code asked for too early; retrySeconds() gives the wait, which may be null.
 */
package errors

/** A code was asked for too early; the next may be asked for after [retrySeconds]. */
class RetryException(private val retrySeconds: Int?) : Exception() {
    fun retrySeconds(): Int? = retrySeconds
}
