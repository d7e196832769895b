package analytics

/** The app's analytics events. */
enum class AnalyticsEvent {
    SEND_ORDER_RATE
}
