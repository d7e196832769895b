/*
 * Uploads the current push token and notification state to the server as background work.
 * createWork ends with failure when the cache holds no user token. Otherwise it reads the
 * notification state, asks Firebase for the push token, stores both in the cache only if they
 * changed, and sends them through the API. A ServiceException from the send counts as success and
 * any other send error as failure; a failed token request errors the Single, which RxWorker
 * reports as failure. Because the constructor takes Api and AppCache, WorkManager must create this
 * worker through a custom factory.
 */
package ru.obterel.android

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import api.Api
import com.google.firebase.messaging.FirebaseMessaging
import errors.ServiceException
import io.reactivex.Single
import java.io.IOException
import ru.obterel.android.data.cache.AppCache

class SendPushTokenWorker(
    private val api: Api,
    private val cache: AppCache,
    appContext: Context,
    workerParams: WorkerParameters
) : RxWorker(appContext, workerParams) {
    override fun createWork(): Single<ListenableWorker.Result> {
        val token = cache.getToken()
        // Checked before any Firebase or network call, so with no user token cached the run ends
        // at once.
        if (token == null) {
            Log.e("Worker", "No user token")
            return Single.just(ListenableWorker.Result.failure())
        }

        // Read once, before the token request, and used for both the cache and the upload.
        val isEnabledNotification = areNotificationsEnabled()

        return getToken().flatMap {
            // The cache is updated before the upload, so these values stay saved even if sending
            // fails.
            saveToken(it)
            saveNotificationsEnabled(isEnabledNotification)
            sendFCMToken(it, isEnabledNotification)
        }
    }

    private fun areNotificationsEnabled(): Boolean {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Same rule as the application's hasNotificationPermission: one blocked channel counts as
        // notifications disabled.
        if (!notificationManager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels
            if (channels.firstOrNull { it.importance == NotificationManager.IMPORTANCE_NONE } != null) {
                return false
            }
        }
        return true
    }

    private fun saveNotificationsEnabled(notificationEnabled: Boolean) {
        if (cache.isNotificationEnabled != notificationEnabled) {
            cache.setNotificationEnabled(notificationEnabled)
        }
    }

    private fun getToken(): Single<String> {
        val tokenTask = FirebaseMessaging.getInstance().token
        return Single.create { emitter ->
            tokenTask.addOnSuccessListener { token ->
                emitter.onSuccess(token)
            }
            tokenTask.addOnCanceledListener {
                Log.e("Worker", "get token error")
                // A cancelled task carries no exception of its own, so a bare IOException is
                // emitted instead.
                emitter.onError(IOException())
            }
            tokenTask.addOnFailureListener {
                Log.e("Worker", "get token error")
                emitter.onError(it)
            }
        }
    }

    private fun saveToken(pushToken: String) {
        if (cache.getPushToken() != pushToken) {
            cache.setPushToken(pushToken)
        }
    }

    private fun sendFCMToken(token: String, isEnabledNotification: Boolean) : Single<ListenableWorker.Result> {
        return api.sendPushToken(token, isEnabledNotification, "gms")
            .map {
                ListenableWorker.Result.success()
            }.onErrorReturn { error ->
                when (error) {
                    is ServiceException -> {
                        Log.e("Worker", error.message.toString())
                        ListenableWorker.Result.success()
                    }
                    else -> {
                        Log.e("Worker", error.message.toString())
                        ListenableWorker.Result.failure()
                    }
                }
            }
    }
}
