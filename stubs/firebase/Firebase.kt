// Stand-in for Firebase (core, Crashlytics, Cloud Messaging) and the Play services Task: the push
// and crash-report services are not rebuilt here. No push token is ever issued.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp()
    }
}
