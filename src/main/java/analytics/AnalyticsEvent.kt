/*
 * Names the events to report and defines a per-screen client whose log and track take the same
 * event.
 */
package analytics

/** The app's named analytics events. */
enum class AnalyticsEvent {
    CONFIRM_ADDRESS,
    SEND_ORDER_RATE,
    RATE_ORDER,
    CANCEL_ORDER,
    UPDATE_APP,
    ORDER_SELF_CAR_ARRIVED
}

/** A screen's analytics: events go to AppMetrica (not sent here). */
class AnalyticsScreen {
    fun track(event: AnalyticsEvent) {}

    fun log(event: AnalyticsEvent) = track(event)
}
