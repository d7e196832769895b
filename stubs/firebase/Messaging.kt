// Stand-in for Firebase Cloud Messaging: the push service is not rebuilt. The device's registration
// token is made here at random once per process, or is the last one the host handed over; the host
// delivers each message or new token by starting the app's messaging service with an intent
// (RemoteMessage's keys, FirebaseMessagingService.ACTION_NEW_TOKEN).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID
import java.util.concurrent.Executors

class FirebaseMessaging private constructor() {
    @Volatile
    internal var currentToken: String = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Task.forResult(currentToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** The base of the app's messaging service: each start hands one intent to [handleIntent], off the main thread, in order. */
open class FirebaseMessagingService : Service() {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute { handleIntent(intent) }
        return START_NOT_STICKY
    }

    /** A new token becomes the device's token and goes to [onNewToken]; any other intent is a message. */
    open fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        if (intent.action == ACTION_NEW_TOKEN) {
            val token = extras.getString(EXTRA_TOKEN) ?: return
            FirebaseMessaging.getInstance().currentToken = token
            onNewToken(token)
        } else {
            onMessageReceived(RemoteMessage(extras))
        }
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}

/** A delivered message: its id and notification under [KEY_MESSAGE_ID], [KEY_TITLE], [KEY_BODY]; every other string extra is data. */
class RemoteMessage(private val extras: Bundle) {
    val messageId: String?
        get() = extras.getString(KEY_MESSAGE_ID)

    val notification: Notification?
        get() = if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY))
            Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY)) else null

    val data: Map<String, String>
        get() = extras.keySet().filter { !it.startsWith(PREFIX) }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()

    class Notification(val title: String?, val body: String?)

    companion object {
        private const val PREFIX = "fcm."
        const val KEY_MESSAGE_ID = PREFIX + "message_id"
        const val KEY_TITLE = PREFIX + "title"
        const val KEY_BODY = PREFIX + "body"
    }
}
