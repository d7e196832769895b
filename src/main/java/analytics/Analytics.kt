/*
 * Forwards the event to the given screen's client and returns what track returns.
 */
package analytics

/** Logs an event through a screen's analytics client. */
object Analytics {
    fun logEvent(client: AnalyticsScreen, event: AnalyticsEvent) = client.track(event)
}
