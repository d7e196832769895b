/*
 * Exercises the support chat against the test backend. One test reaches the chat from the drawer
 * and sends a text; the other opens it from a launch intent extra and sends camera photos. Views
 * are read again through lambdas on every poll, because the chat fragment and its rows appear
 * asynchronously. The camera is faked: an activity is registered for the capture intent, the
 * started intent is taken, bytes are written behind its output URI, and a result is handed back.
 */
package ru.obterel.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.RatingBar
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.view.fragment.MessagesFragment

/**
 * A user whose session is kept starts the app, sees itself in the drawer and opens the support chat from it;
 * the chat shows its history and rating, and the backend keeps the messages and photos sent.
 */
class ChatTest : AppTest() {
    @Test
    fun sentMessageReachesBackendAndList() {
        val phone = "79990001122"
        signIn(phone)
        val activity = launchShell()
        val drawer = activity.openDrawer()
        // The drawer may format the phone with other characters, so only its digits are compared
        // with the number signed in.
        assertTrue(waitUntil { drawer.findViewById<TextView>(R.id.tvUserName).text.filter(Char::isDigit).toString() == phone })
        drawer.tapEntry(R.id.notifications)

        // This is a lambda rather than a value, because the screen may not be the chat yet when
        // first read.
        val chat = { activity.screen as? MessagesFragment }
        val texts = {
            chat()?.view?.findViewById<RecyclerView>(R.id.recycler)
                ?.let { rv -> (0 until rv.childCount).mapNotNull { (rv.getChildAt(it) as? TextView)?.text?.toString() } }.orEmpty()
        }
        // The operator's greeting from the history must be listed before the user types.
        assertTrue(waitUntil { "Здравствуйте! Чем можем помочь?" in texts() })

        val view = chat()!!.requireView()
        view.findViewById<EditText>(R.id.messageInput).setText("Где мой заказ?")
        view.findViewById<View>(R.id.btnSend).performClick()

        // The backend must hold the text as a user message, with isOperator false.
        assertTrue(waitUntil { backend.chatMessages(phone).any { it.get("text").asString == "Где мой заказ?" && !it.get("isOperator").asBoolean } })
        assertTrue(waitUntil { "Где мой заказ?" in texts() })
        assertEquals("", view.findViewById<EditText>(R.id.messageInput).text.toString())
    }

    /** Opened from a chat push: the backend's rating shows, a refused text keeps the chat, and a camera photo is kept by the backend. */
    @Test
    fun pushOpensChatWithItsRatingAndCameraPhotoIsKept() {
        val phone = "79990003344"
        signIn(phone)
        val session = cache.getToken()
        // The chat is finished and voted 4 at the backend before launch, so the rating row has a
        // value to show.
        postJson("chat/finish", "", """{"isFinished": true}""", session)
        postJson("chat/vote", "", """{"vote": 4}""", session)
        // The show_messages action in the launch intent opens the chat directly, without going
        // through the drawer.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("action", "show_messages")).setup()
        val activity = controller.get()
        val chat = { activity.screen as? MessagesFragment }
        val rows = { chat()?.view?.findViewById<RecyclerView>(R.id.recycler)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty() }
        assertTrue(waitUntil { rows().filterIsInstance<RatingBar>().singleOrNull()?.rating == 4f })
        val view = chat()!!.requireView()
        assertEquals(view.findViewById<View>(R.id.recycler).width, rows().first { (it as? TextView)?.text == "Здравствуйте! Чем можем помочь?" }.width)

        view.findViewById<EditText>(R.id.messageInput).setText("   ")
        view.findViewById<View>(R.id.btnSend).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Пустое сообщение" })
        // Spaces only count as empty: a toast is shown, and the chat stays as it was.
        assertTrue(view.findViewById<View>(R.id.recycler).isShown && view.findViewById<View>(R.id.btnSend).isShown)

        view.findViewById<EditText>(R.id.messageInput).setText("")
        // An activity is registered for the image capture intent so that the photo button's intent
        // can resolve.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        view.findViewById<View>(R.id.btnAttach).performClick()
        view.findViewById<View>(R.id.buttonTakePhoto).performClick()
        // The intent the app started for a result carries the output URI the photo must be written
        // to.
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        // The camera writes the photo into the file behind the app's content URI.
        val output = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ru.obterel.android.fileprovider", output.authority)
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(photo)
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, Intent())
        // The upload is asynchronous: the last backend message must get a fileUrl, and the bytes
        // at that URL must be the five written.
        assertTrue(waitUntil { backend.chatMessages(phone).last().get("fileUrl").let { !it.isJsonNull } })
        assertArrayEquals(photo, URL(backend.chatMessages(phone).last().get("fileUrl").asString).readBytes())

        // The app's activity is rebuilt while the camera is open; the recreated chat still takes its photo.
        view.findViewById<View>(R.id.btnAttach).performClick()
        view.findViewById<View>(R.id.buttonTakePhoto).performClick()
        val second = shadowOf(activity).nextStartedActivityForResult
        val again = byteArrayOf(6, 7, 8)
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            second.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(again)
        // The message count is taken before the result arrives, so a new message can be told apart
        // from the first photo.
        val sent = backend.chatMessages(phone).size
        // The result is delivered to the rebuilt activity with the second request's code, and its
        // chat must still upload the file.
        shadowOf(controller.recreate().get()).callOnActivityResult(second.requestCode, Activity.RESULT_OK, Intent())
        assertTrue(waitUntil { backend.chatMessages(phone).size > sent })
        assertArrayEquals(again, URL(backend.chatMessages(phone).last().get("fileUrl").asString).readBytes())
    }
}
