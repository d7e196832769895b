/*
 * Tests the SMS login. codeScreenFor opens the login from the drawer, types the phone, picks the
 * first method and waits until the backend has issued a code. The tests then type either that code
 * or a changed one. Success is checked at the backend, which maps the stored token back to the
 * phone, and in the drawer. Failure is checked by the error label and the absence of a token.
 */
package ru.obterel.android

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.view.fragment.LoginFromCartFragment
import ru.obterel.android.view.fragment.SmsFragment

/**
 * From the drawer's «Войти», phone, code sent by the backend, code typed: the app holds the session and the
 * drawer shows the user (its entries: ChatTest, DeliveryAddressTest); a wrong code shows the error.
 */
class LoginTest : AppTest() {
    /**
     * Set by codeScreenFor, so every test must call it before using activity.
     */
    private lateinit var activity: MainActivity

    /** Opens the login flow from the drawer, types [phone], picks SMS and goes on to the code screen. */
    private fun codeScreenFor(phone: String): SmsFragment {
        activity = launchShell()
        activity.openDrawer().tapEntry(R.id.tvLogin)
        val login = { activity.screen?.childFragmentManager?.fragments?.firstOrNull() as? LoginFromCartFragment }
        // The wait allows a longer time than the default, until the method list shows its two
        // rows.
        assertTrue(waitUntil(30) { (login()?.view?.findViewById<RecyclerView>(R.id.recycler)?.childCount ?: 0) == 2 })
        val view = login()!!.requireView()
        val phoneInput = view.findViewById<EditText>(R.id.phoneInput)
        // The leading 7 is dropped because the field adds the prefix itself. For example,
        // "79991234567" types "9991234567" and shows as "+7 (999) 123-45-67".
        phoneInput.setText(phone.drop(1))
        assertEquals("+7 (${phone.substring(1, 4)}) ${phone.substring(4, 7)}-${phone.substring(7, 9)}-${phone.substring(9)}", phoneInput.text.toString())
        view.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        // Continue becomes enabled only once a full number and a method are chosen.
        assertTrue(view.findViewById<View>(R.id.continueButton).isEnabled)
        view.findViewById<View>(R.id.continueButton).performClick()
        // The wait needs both the code screen and a code issued by the backend before typing.
        assertTrue(waitUntil { activity.screen is SmsFragment && backend.lastCode(phone) != null })
        return activity.screen as SmsFragment
    }

    /**
     * Puts one digit into each of the four fields. A code shorter than four characters makes
     * substring throw.
     */
    private fun SmsFragment.type(code: String) =
        listOf(R.id.editCode1, R.id.editCode2, R.id.editCode3, R.id.editCode4).forEachIndexed { i, id ->
            requireView().findViewById<EditText>(id).setText(code.substring(i, i + 1))
        }

    @Test
    fun codeFromBackendOpensSession() {
        val sms = codeScreenFor("79991234567")
        sms.type(backend.lastCode("79991234567"))
        assertTrue(waitUntil { activity.screen is MainTabsFragment })
        val token = cache.getToken()
        // The backend maps the stored token back to the phone it was issued for.
        assertEquals("79991234567", backend.phoneOfToken(token))

        val drawer = activity.openDrawer()
        assertEquals(View.INVISIBLE, drawer.findViewById<View>(R.id.loginBlock).visibility)
        // Only the digits of the shown name are compared, so the phone's formatting does not
        // matter.
        assertEquals("79991234567", drawer.findViewById<TextView>(R.id.tvUserName).text.filter(Char::isDigit).toString())
    }

    @Test
    fun wrongCodeShowsError() {
        val phone = "79997654321"
        val sms = codeScreenFor(phone)
        // Adding 1 mod 10000 always gives a different four-digit code. For example, "9999" becomes
        // 10000 % 10000 = 0, padded to "0000", and "0420" becomes "0421".
        sms.type(((backend.lastCode(phone).toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertTrue(waitUntil { sms.requireView().findViewById<View>(R.id.smsCodeErrorLabel).visibility == View.VISIBLE })
        // A rejected code stores no session token.
        assertEquals(null, cache.getToken())
    }
}
