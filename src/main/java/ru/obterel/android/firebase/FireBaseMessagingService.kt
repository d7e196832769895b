/*
 * Receives Firebase Cloud Messaging pushes and push-token changes for the app. Every incoming
 * intent first reports a message as read when it carries message_id and user_id. onMessageReceived
 * then hands the data map to showNotification, which builds a deep-link PendingIntent in
 * createContentIntent and posts a notification from buildNotification. A new token is cached and
 * then uploaded by a once-a-minute Timer through uploadToken until a request succeeds, so
 * tokenRegistered, tokenTimer and disposables are state shared by the timer thread, the request
 * callbacks and the lifecycle methods. Dependencies are injected in onCreate before the base class
 * starts, so the injected fields are set for every later callback.
 */
package ru.obterel.android.firebase

import repositories.MessagesRepository
import api.Api
import io.reactivex.disposables.CompositeDisposable
import component.DaggerServiceComponent
import component.ServiceComponent
import module.NotificationModule
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.obterel.android.ObterelApplication
import ru.obterel.android.MainActivity
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.MainActivity.DeepLinkAction.APP_LAUNCH
import ru.obterel.android.MainActivity.DeepLinkAction.SCORE_ORDER
import ru.obterel.android.MainActivity.DeepLinkAction.SHOW_CATEGORY
import ru.obterel.android.MainActivity.DeepLinkAction.SHOW_CHAT
import ru.obterel.android.MainActivity.DeepLinkAction.SHOW_ORDER
import ru.obterel.android.MainActivity.DeepLinkAction.SHOW_PRODUCT
import ru.obterel.android.MainActivity.DeepLinkAction.SHOW_PUSH_FEEDBACK
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Implementation of Firebase messaging service
 */
class FireBaseMessagingService : FirebaseMessagingService() {
    /**
     * Holds the open network calls; uploadToken replaces it with a new instance if onDestroy has
     * already disposed it.
     */
    private var disposables = CompositeDisposable()
    /**
     * Latest token from onNewToken, read by the timer task on each tick.
     */
    private var token: String? = null
    private var tokenTimer: Timer? = null
    /**
     * Set from the result of the register call; while it is false and a cache token exists, each
     * timer tick sends the token again.
     */
    private var tokenRegistered: Boolean = false

    @Inject
    lateinit var cache: AppCache

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var messagesRepository: MessagesRepository

    private lateinit var serviceComponent: ServiceComponent

    /**
     * A getter, so each access builds a new TimerTask; java.util.Timer refuses to schedule a task
     * object that was scheduled before, so a shared instance could not be reused after a new
     * token.
     */
    private val tokenTimerTask get() = object : TimerTask() {
        override fun run() {
            val token = token!!
            Log.e("SEND_TOKEN", "Sending push token")
            uploadToken(token)
        }
    }

    /**
     * The channel id comes from resources, and the group key puts every push from this service
     * into one notification group.
     */
    private fun buildNotification(
            title: String?,
            message: String?,
            intent: PendingIntent
    ): Notification {
        val builder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.color_primary))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setGroup("ru.obterel.android.push.group.MESSAGE")
                .setContentIntent(intent)

        // Only text over 40 characters gets the expandable big-text style; a 41-character body
        // expands, while a 40-character one stays as a single line.
        if (message != null && message.length > 40) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        return builder.build()
    }

    private fun buildFeedbackExtras(pushBody: Map<String, String>) = bundleOf(
            "pro.arora.mobile.sushishef.extra.FEEDBACK_PUSH.URL" to pushBody["department_url"]
    )

    private fun createNotificationModule() = NotificationModule(this)

    /**
     * Returns null when the chosen action lacks an id it needs, and showNotification then posts
     * nothing.
     */
    private fun createContentIntent(payload: Map<String, String>): PendingIntent? {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // An unknown or absent "action" value falls back to APP_LAUNCH, so the activity still
        // opens.
        var action = DeepLinkAction.fromPushAction(payload["action"])
        if (action == null) {
            action = APP_LAUNCH
        }
        intent.putExtra("pro.arora.mobile.sushishef.extra.NAVIGATION.ACTION", action.pushAction)

        when (action) {
            SHOW_ORDER, SCORE_ORDER -> {
                // Order and category ids are passed on as Int, so the payload must carry them as
                // decimal integer strings.
                val orderId = payload["order_id"] ?: return null
                intent.putExtra(
                        "pro.arora.mobile.sushishef.extra.NAVIGATION.ORDER_ID",
                        orderId.toInt()
                )
            }
            SHOW_CATEGORY -> {
                val categoryId = payload["category_id"] ?: return null
                intent.putExtra(
                        "pro.arora.mobile.sushishef.extra.NAVIGATION.CATEGORY_ID",
                        categoryId.toInt()
                )
            }
            // A product link needs both the category and the product id; if either is missing, no
            // notification is built.
            SHOW_PRODUCT -> {
                val categoryId = payload["category_id"] ?: return null
                val productId = payload["product_id"] ?: return null

                intent.putExtra(
                        "pro.arora.mobile.sushishef.extra.NAVIGATION.CATEGORY_ID",
                        categoryId.toInt()
                )
                intent.putExtra(
                        "pro.arora.mobile.sushishef.extra.NAVIGATION.PRODUCT_ID",
                        productId.toInt()
                )
            }
            // The feedback case carries a nested Bundle holding only the department_url value,
            // which may be null.
            SHOW_PUSH_FEEDBACK -> {
                intent.putExtra(
                        "pro.arora.mobile.sushishef.extra.NAVIGATION.FEEDBACK_PUSH",
                        buildFeedbackExtras(payload)
                )
            }
            else -> {
            }
        }

        // FLAG_IMMUTABLE is only available from API 23. The payload is the request code, so each
        // notification keeps a PendingIntent of its own; FLAG_UPDATE_CURRENT only refreshes the
        // extras of a repeated push.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        return PendingIntent.getActivity(this, payload.hashCode(), intent, flags)
    }

    /**
     * The action is resolved again here, in the same way as in createContentIntent, only to decide
     * the chat-specific steps below.
     */
    private fun showNotification(
            payload: Map<String, String>,
            notification: RemoteMessage.Notification?
    ) {
        payload.entries.forEach {
            Log.d("PUSH   ", "${it.key}:${it.value}")
        }

        var action = DeepLinkAction.fromPushAction(payload["action"])
        if (action == null) {
            action = APP_LAUNCH
        }

        // Pushes with the same message_id hash to the same id, so a repeated push replaces the
        // earlier notification under the same tag instead of adding one.
        val messageId = payload["message_id"]?.hashCode()

        val intent = createContentIntent(payload) ?: return
        val builtNotification = buildNotification(
                notification?.title,
                notification?.body,
                intent
        )

        // Without a message_id, a random id in the range 0 to Int.MAX_VALUE minus one is used, so
        // each such push gets its own notification.
        val notificationId = messageId
                ?: ThreadLocalRandom.current().nextInt(0, java.lang.Integer.MAX_VALUE)

        // For chat pushes, the messages are refreshed and the payload's "id" is stored against the
        // notification id in the cache.
        if (action == SHOW_CHAT) {
            messagesRepository.refresh()
            cache.setPushCacheValue(payload["id"], notificationId)
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
                "ru.obterel.android.push.TAG",
                notificationId,
                builtNotification
        )
    }

    /**
     * Registers only while not yet registered and while the cache still has a token; otherwise the
     * tick does nothing.
     */
    private fun uploadToken(token: String) {
        if (!tokenRegistered && cache.getToken() != null) {
            if (disposables.isDisposed) {
                disposables.clear()
                disposables = CompositeDisposable()
            }

            disposables.add(api.registerPushToken(
                    token,
                    cache.isNotificationEnabled,
                    ""
            ).subscribe(
                    {
                        // A success stores the server's flag and stops the retry timer; an error
                        // leaves the flag false so the next tick tries again.
                        tokenRegistered = it
                        tokenTimer!!.cancel()
                        tokenTimer = null
                    },
                    { tokenRegistered = false }
            ))
        }
    }

    /**
     * The cast needs the running application to be ObterelApplication, whose component is the
     * parent of this service's component.
     */
    private fun injectDependencies() {
        serviceComponent = DaggerServiceComponent.builder()
                .appComponent((application as ObterelApplication).component)
                .notificationModule(createNotificationModule())
                .build()
        serviceComponent.inject(this)
    }

    /**
     * Перехватываем событие получения нотификации и сообщаем серверу о полученном сообщении
     */
    override fun handleIntent(intent: Intent?) {
        // Both extras are required; if either is absent, no read report is sent.
        val messageId = intent?.extras?.getString("message_id")
        val userId = intent?.extras?.getString("user_id")

        if (messageId != null && userId != null) {
            disposables.add(api.markMessageRead(messageId, userId).subscribe())
        }

        // The base class is called after the read report is queued, so the normal delivery to
        // onMessageReceived still happens.
        super.handleIntent(intent)
    }

    override fun onCreate() {
        // Injection runs before super.onCreate so cache, api and messagesRepository are set before
        // any message or token callback arrives.
        injectDependencies()
        super.onCreate()
    }

    /**
     * Disposes the open requests and stops the retry timer, so no tick or callback outlives the
     * service.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        if (tokenTimer != null) {
            tokenTimer!!.cancel()
            tokenTimer = null
        }
        super.onDestroy()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val messageId = remoteMessage.messageId!!
        Log.d(LOG_TAG, messageId)

        // Check if message contains a notification payload.
        remoteMessage.notification?.apply {
            Log.d(LOG_TAG, "Notification Message TITLE: $title")
            Log.d(LOG_TAG, "Notification Message BODY: $body")
        }

        Log.d(LOG_TAG, "Notification Message DATA: ${remoteMessage.data}")

        showNotification(remoteMessage.data, remoteMessage.notification)
    }

    /**
     * Each new token restarts registration: the flag is reset and any running timer is replaced,
     * so only one retry loop exists.
     */
    override fun onNewToken(token: String) {
        this.token = token
        Log.e("NEW_TOKEN", "New push token received")

        cache.setPushToken(token)

        // Если токен больше не существует не пытаемся его зарегистрировать
        if (cache.getToken() == null)
            return

        tokenRegistered = false
        tokenTimer?.cancel()
        tokenTimer = null

        tokenTimer = Timer()
        // First attempt runs at once (delay 0), then again every 60000 ms until a registration
        // succeeds or the service is destroyed.
        tokenTimer!!.schedule(tokenTimerTask, 0, TimeUnit.MINUTES.toMillis(1))

        super.onNewToken(token)
    }

    companion object {
        private const val LOG_TAG: String = "MsgService"
    }
}
