// Stand-in for Firebase Cloud Messaging: without the push service the token request always fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task.failed(IllegalStateException("No push service"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
