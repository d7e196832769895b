package ru.obterel.android

import android.os.Looper
import com.google.gson.JsonParser
import delivery.DeliveryAddress
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import android.view.View
import androidx.fragment.app.Fragment
import ru.obterel.android.view.activity.SelectDeliveryFlowFragment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.StubBackend

/** The stub backend shared by the tests of this JVM; the app is pointed at it. */
object TestBackend {
    val backend: StubBackend by lazy {
        StubBackend.start(0).also { System.setProperty("obterel.api.url", it.baseUrl()) }
    }
}

/** Sends [body] to the stub backend as the app does, for the cart of [cartToken] (and the [session] token's user). */
fun postJson(path: String, cartToken: String, body: String, session: String? = null): String {
    val connection = java.net.URL(TestBackend.backend.baseUrl() + path).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Shared-Cart", cartToken)
    session?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    connection.outputStream.use { it.write(body.toByteArray()) }
    check(connection.responseCode == 200) { connection.errorStream?.reader()?.readText().orEmpty() }
    return connection.inputStream.reader().readText()
}

/** Signs [phone] in with the code the backend issued, as the login screens do, and keeps the session. */
fun signIn(phone: String) {
    postJson("user/register", "", """{"phone": "$phone", "type": "sms"}""")
    val auth = postJson("user/registerCheck", "", """{"phone": "$phone", "code": "${TestBackend.backend.lastCode(phone)}"}""")
    AppCache(RuntimeEnvironment.getApplication()).setToken(JsonParser.parseString(auth).asJsonObject.get("token").asString)
}

/** Starts the app from its launcher activity against a fresh stub backend state. */
fun launchApp(): ActivityController<MainActivity> {
    TestBackend.backend
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper, with the backend answering on other threads, until [done] holds. */
fun waitUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.main)

/** Starts the app on the main shell: the tutorial passed, the city chosen, the cart empty. */
fun launchShell(): MainActivity {
    TestBackend.backend.clearCarts()
    AppCache(RuntimeEnvironment.getApplication()).markTutorialShown()
    AppCache(RuntimeEnvironment.getApplication()).setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург"))
    return launchApp().get().also { activity -> check(waitUntil { activity.screen is MainTabsFragment }) }
}

/** Opens the shell's drawer as a user does, by the home screen's address icon; gives the shell's view. */
fun MainActivity.openDrawer(): View {
    val icon = { (screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer)?.view?.findViewById<View>(R.id.checkAddress) }
    check(waitUntil { icon()?.isShown == true })
    icon()!!.performClick()
    return screen!!.requireView()
}

/** Taps the drawer's entry [id] once the drawer offers it (it and its block shown). */
fun View.tapEntry(id: Int) {
    val entry = findViewById<View>(id)
    check(waitUntil { entry.visibility == View.VISIBLE && (entry.parent as View).visibility == View.VISIBLE })
    entry.performClick()
}

/** The screen the delivery flow shows on [this] activity's screen (its map or city list), once its view is made. */
val MainActivity.flowScreen: Fragment?
    get() = (screen as? SelectDeliveryFlowFragment)?.childFragmentManager?.findFragmentById(R.id.container)?.takeIf { it.view != null }

/** The home catalog the shell shows in its drawer's content, once its view is made. */
val MainActivity.home: ru.obterel.android.view.fragment.HomeFragment?
    get() = ((screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer)
        as? ru.obterel.android.view.fragment.HomeFragment)?.takeIf { it.view != null }
