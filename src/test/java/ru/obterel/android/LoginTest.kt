package ru.obterel.android

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.fragment.LaunchFragment
import ru.obterel.android.view.fragment.LoginFlowFragment
import ru.obterel.android.view.fragment.LoginFromCartFragment
import ru.obterel.android.view.fragment.SmsFragment

/** J17/J18: phone, code sent by the backend, code typed: the app holds the session; a wrong code shows the error. */
@RunWith(AppTestRunner::class)
class LoginTest {
    private val backend get() = TestBackend.backend
    private var result: Bundle? = null

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    /** Opens the login flow for the cart, types [phone], picks SMS and goes on to the code screen. */
    private fun codeScreenFor(phone: String): SmsFragment {
        val activity = launchApp().get()
        assertTrue(waitUntil(30) { activity.screen !is LaunchFragment })
        activity.supportFragmentManager.setFragmentResultListener(LoginFlowFragment.REQUEST_KEY, activity) { _, b -> result = b }
        activity.router.navigateTo(NavigationScreens.authorization("cart", true, false, ""))
        val login = { activity.screen?.childFragmentManager?.fragments?.firstOrNull() as? LoginFromCartFragment }
        assertTrue(waitUntil(30) { (login()?.view?.findViewById<RecyclerView>(R.id.recycler)?.childCount ?: 0) == 2 })
        val view = login()!!.requireView()
        val phoneInput = view.findViewById<EditText>(R.id.phoneInput)
        phoneInput.setText(phone.drop(1))
        assertEquals("+7 (${phone.substring(1, 4)}) ${phone.substring(4, 7)}-${phone.substring(7, 9)}-${phone.substring(9)}", phoneInput.text.toString())
        view.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        assertTrue(view.findViewById<View>(R.id.continueButton).isEnabled)
        view.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(waitUntil { activity.screen is SmsFragment && backend.lastCode(phone) != null })
        return activity.screen as SmsFragment
    }

    private fun SmsFragment.type(code: String) =
        listOf(R.id.editCode1, R.id.editCode2, R.id.editCode3, R.id.editCode4).forEachIndexed { i, id ->
            requireView().findViewById<EditText>(id).setText(code.substring(i, i + 1))
        }

    @Test
    fun codeFromBackendOpensSession() {
        val sms = codeScreenFor("79991234567")
        sms.type(backend.lastCode("79991234567"))
        assertTrue(waitUntil { result != null })
        assertEquals(false, result!!.getBoolean(SmsFragment.RESULT_IS_SKIPPED, true))
        assertEquals("cart", result!!.getString(LoginFlowFragment.ARG_SCREEN))
        val token = AppCache(RuntimeEnvironment.getApplication()).getToken()
        assertEquals("79991234567", backend.phoneOfToken(token))
    }

    @Test
    fun wrongCodeShowsError() {
        val phone = "79997654321"
        val sms = codeScreenFor(phone)
        sms.type(((backend.lastCode(phone).toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertTrue(waitUntil { sms.requireView().findViewById<View>(R.id.smsCodeErrorLabel).visibility == View.VISIBLE })
        assertEquals(null, result)
        assertEquals(null, AppCache(RuntimeEnvironment.getApplication()).getToken())
    }
}
