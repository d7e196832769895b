package ru.obterel.android

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import ru.obterel.android.view.fragment.MessagesFragment

/** J34: a user whose session is kept starts the app, sees itself in the drawer, opens the support chat from it, sees its history and sends a message the backend keeps. */
@RunWith(AppTestRunner::class)
class ChatTest {
    private val backend get() = TestBackend.backend

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    @Test
    fun sentMessageReachesBackendAndList() {
        val phone = "79990001122"
        signIn(phone)
        val activity = launchShell()
        val drawer = activity.openDrawer()
        assertTrue(waitUntil { drawer.findViewById<TextView>(R.id.tvUserName).text.filter(Char::isDigit).toString() == phone })
        drawer.tapEntry(R.id.notifications)

        val chat = { activity.screen as? MessagesFragment }
        val texts = {
            chat()?.view?.findViewById<RecyclerView>(R.id.recycler)
                ?.let { rv -> (0 until rv.childCount).mapNotNull { (rv.getChildAt(it) as? TextView)?.text?.toString() } }.orEmpty()
        }
        assertTrue(waitUntil { "Здравствуйте! Чем можем помочь?" in texts() })

        val view = chat()!!.requireView()
        view.findViewById<EditText>(R.id.messageInput).setText("Где мой заказ?")
        view.findViewById<View>(R.id.btnSend).performClick()

        assertTrue(waitUntil { backend.chatMessages(phone).any { it.get("text").asString == "Где мой заказ?" && !it.get("isOperator").asBoolean } })
        assertTrue(waitUntil { "Где мой заказ?" in texts() })
        assertEquals("", view.findViewById<EditText>(R.id.messageInput).text.toString())
    }
}
