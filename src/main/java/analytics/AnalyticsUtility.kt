package analytics

import javax.inject.Inject

/** Sends the app's analytics events to AppMetrica. */
class AnalyticsUtility @Inject constructor()
