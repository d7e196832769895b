// Stand-in for Firebase Crashlytics: crash reports are not sent anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /**
     * This stub ignores the flag, while Crashlytics turns report collection on or off with it.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
