// Stand-in for Firebase core (FirebaseApp): nothing is set up; Crashlytics and Cloud Messaging have their own
// stand-ins beside this file.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        /**
         * This stub makes a new object on each call, while Firebase returns the default app it has
         * already set up.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp()
    }
}
