/*
 * Drives the app's FirebaseMessagingService subclass directly through Robolectric's service
 * controller, in place of the host system that would hand it token and message intents. Each test
 * then checks the test backend, the local cache and the shadowed NotificationManager. Notification
 * taps are replayed by sending a notification's content intent and then starting, or re-feeding,
 * one MainActivity, which stays in the running field for the rest of the test. The token sync test
 * installs WorkManager's test setup with a synchronous executor, so the scheduled worker runs only
 * when its test driver marks its constraints and period as met.
 */
package ru.obterel.android

import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import delivery.DeliveryAddress
import io.reactivex.observers.TestObserver
import models.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.obterel.android.firebase.FireBaseMessagingService
import ru.obterel.android.view.dialog.SearchFeedbackDialog
import ru.obterel.android.view.fragment.MessagesFragment
import ru.obterel.android.view.fragment.OrderFragmentRemake

/** The push service registers new tokens, reports and shows messages whose tap MainActivity routes; the daily token sync. */
class PushTest : AppTest() {
    /**
     * The Robolectric application, cast so the app's component and WorkManager configuration can
     * be reached.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ObterelApplication

    /**
     * Created on the first deliver. JUnit makes a new test instance for each test method, so each
     * test gets its own service. Each deliver writes the extras into the given intent (a fresh
     * Intent by default) and starts the service with start id 1.
     */
    private val service by lazy { Robolectric.buildService(FireBaseMessagingService::class.java).create() }

    /** The host's part: the push service delivers [extras] to the app's running messaging service. */
    private fun deliver(extras: Map<String, String>, intent: Intent = Intent()) =
        service.withIntent(intent.apply { extras.forEach { (k, v) -> putExtra(k, v) } }).startCommand(0, 1)

    /**
     * Null until the first tap builds the activity. Later taps re-feed the same controller, so
     * every activity that tapNotification returns within one test is the same instance.
     */
    private var running: ActivityController<MainActivity>? = null

    /**
     * The user taps a notification, the newest unless [index] (oldest first) names one: the system starts MainActivity
     * with its intent, or (single top) hands it to the running one.
     */
    private fun tapNotification(index: Int? = null): MainActivity {
        // Sorted by post time, oldest first: with three notifications, index 0 is the oldest and a
        // null index picks index 2, the newest.
        val all = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.sortedBy { it.`when` }
        // Sending the content intent makes Robolectric record the activity it starts;
        // nextStartedActivity then takes that intent off the application's queue.
        all[index ?: all.lastIndex].contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        // The first tap creates, starts and resumes MainActivity with the intent; later taps call
        // newIntent on the running activity, as single top would.
        running = running?.newIntent(intent) ?: Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return running!!.get()
    }

    @Test
    fun newTokenIsRegisteredAndOrderPushIsReportedAndOpensTheOrder() {
        val phone = "79990006611"
        signIn(phone)
        // A new-token intent carrying the token extra. The service is expected to send the token
        // to the backend for the signed-in user and keep it in the cache.
        deliver(mapOf(FirebaseMessagingService.EXTRA_TOKEN to "device-token-2"), Intent(FirebaseMessagingService.ACTION_NEW_TOKEN))
        assertTrue(waitUntil { backend.user(phone)?.getAsJsonObject("push")?.get("token")?.asString == "device-token-2" })
        assertEquals("device-token-2", cache.getPushToken())
        // A second token must replace the first one on the backend.
        deliver(mapOf(FirebaseMessagingService.EXTRA_TOKEN to "device-token-3"), Intent(FirebaseMessagingService.ACTION_NEW_TOKEN))
        assertTrue(waitUntil { backend.user(phone)?.getAsJsonObject("push")?.get("token")?.asString == "device-token-3" })

        // The backend's id for this user goes into the push, so the report can be matched to this
        // user.
        val userId = backend.user(phone)!!.get("id").asString
        // Data extras beside the standard title and body: action and order_id steer the tap, while
        // message_id and user_id are expected back as messageId and userId in the report to the
        // backend.
        deliver(mapOf(RemoteMessage.KEY_MESSAGE_ID to "fcm-1", RemoteMessage.KEY_TITLE to "Заказ 5001", RemoteMessage.KEY_BODY to "Курьер в пути",
            "action" to "show_order", "order_id" to "5001", "message_id" to "m-1", "user_id" to userId))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(waitUntil { notifications.allNotifications.size == 1 })
        // Posted on the app's default channel, whose id comes from a string resource.
        assertEquals(app.getString(R.string.default_notification_channel_id), notifications.allNotifications[0].channelId)
        assertTrue(waitUntil { backend.receivedPushes().any { it.get("messageId").asString == "m-1" && it.get("userId").asString == userId } })

        val activity = tapNotification()
        // The order screen's tag carries the order_id from the push.
        assertTrue(waitUntil { activity.screen?.tag == "order:5001" && activity.screen is OrderFragmentRemake })
    }

    /**
     * A chat push refreshes the chat; a rated department's push opens the feedback form, one of an unknown action the app
     * as a launch does; each notification keeps its own target.
     */
    @Test
    fun chatPushRefreshesChatAndFeedbackAndUnknownPushesOpenTheirScreens() {
        signIn("79990006622")
        val session = cache.getToken()
        // A message is sent first, so the chat refresh has something to return.
        postJson("chat/sendMessage", "", """{"message": "Добрый день"}""", session)
        val refreshed = TestObserver<List<ChatMessage>>()
        // Subscribed before the push, so every page the repository emits afterwards is captured in
        // values().
        app.component!!.messagesRepository().subscribeToMessages(refreshed)
        deliver(mapOf(RemoteMessage.KEY_MESSAGE_ID to "fcm-2", "action" to "show_messages", "id" to "chat-7"))
        assertTrue(waitUntil { refreshed.values().any { page -> page.any { it.text == "Добрый день" } } })
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertTrue(waitUntil { notifications.activeNotifications.size == 1 })
        // The notification's id is cached under the push's id extra.
        assertEquals(notifications.activeNotifications[0].id, cache.getPushCacheValue("chat-7"))

        // State for the launch that an unknown action falls back to: no carts, the tutorial marked
        // as shown and a cart city set.
        backend.clearCarts()
        cache.markTutorialShown()
        cache.setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург"))
        deliver(mapOf(RemoteMessage.KEY_MESSAGE_ID to "fcm-3", "action" to "birthday_gift"))
        // Two active notifications: the chat one is still there beside the new one.
        assertTrue(waitUntil { notifications.activeNotifications.size == 2 })
        val activity = tapNotification()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })

        deliver(mapOf(RemoteMessage.KEY_MESSAGE_ID to "fcm-4", "action" to "rate_department", "department_url" to "https://example.com/departments/1"))
        assertTrue(waitUntil { notifications.activeNotifications.size == 3 })
        val feedback = tapNotification()
        // The feedback form is a dialog fragment tagged feedback on the activity's own fragment
        // manager; it counts as open once its Dialog is showing.
        assertTrue(waitUntil { (feedback.supportFragmentManager.findFragmentByTag("feedback") as? SearchFeedbackDialog)?.dialog?.isShowing == true })

        // The older chat notification still opens the chat.
        val chat = tapNotification(0)
        // The same MainActivity, re-fed through newIntent, switches to the chat screen.
        assertTrue(waitUntil { chat.screen is MessagesFragment })
    }

    /** Run as MainActivity schedules it, through the app's worker factory: signed in it sends the token, signed out nothing. */
    @Test
    fun dailySyncSendsTokenOnlyWhenSignedIn() {
        // Uses the app's own worker factory with a synchronous executor, so the work is built as
        // the app builds it and runs on the calling thread when the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build())
        val phone = "79990006633"
        signIn(phone)
        launchApp()
        // single() fails unless the launch enqueued exactly one work under this unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("goulashSendTokenWork").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Meeting the constraints lets the first period of the periodic work run.
        driver.setAllConstraintsMet(work.id)
        assertTrue(waitUntil { backend.user(phone)?.has("push") == true })
        val push = backend.user(phone)!!.getAsJsonObject("push")
        // The token sent must be the one FirebaseMessaging returns in this environment; getResult
        // throws if the task has not succeeded.
        assertEquals(FirebaseMessaging.getInstance().token.getResult(Exception::class.java), push.get("token").asString)
        assertTrue(push.get("isEnabled").asBoolean)
        assertEquals("gms", push.get("type").asString)

        // The number of push calls so far, compared again after a signed-out run.
        val sent = backend.calls("user/push")
        // Clearing the token signs the user out before the next period.
        cache.setToken(null)
        // A second run of periodic work needs both its period delay and its constraints met.
        driver.setPeriodDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
        // A wait that can never succeed only lets time pass, so that a second run, if it sent
        // anything, would reach the backend before the count is compared.
        waitUntil(2) { false }
        // No new user/push call: once signed out, the worker sends nothing.
        assertEquals(sent, backend.calls("user/push"))
    }
}
