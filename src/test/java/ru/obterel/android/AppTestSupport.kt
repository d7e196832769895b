/*
 * Shared helpers for the app's Robolectric tests. A lazily started StubBackend serves every test
 * in the JVM, and postJson talks to it the way the app does. The launch helpers prepare AppCache
 * and preferences before building MainActivity. After a launch, everything drives the UI by clicks
 * and polls with waitUntil, which advances the main looper while the backend answers on its own
 * threads. Each wait is wrapped in check or assertTrue, so a timeout fails the test at that step.
 */
package ru.obterel.android

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowActivity
import ru.obterel.android.view.activity.PaymentActivity
import ru.obterel.android.view.dialog.SearchDishDialog
import com.google.gson.JsonParser
import delivery.DeliveryAddress
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.obterel.android.view.activity.SelectDeliveryFlowFragment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.junit.BeforeClass
import org.junit.runner.RunWith
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.fragment.CartConfirmationFragment
import ru.obterel.android.view.fragment.CartDeliveryFragment
import ru.obterel.android.view.fragment.HomeFragment
import stubs.backend.StubBackend

/** The stub backend shared by the tests of this JVM; the app is pointed at it. */
object TestBackend {
    /**
     * by lazy starts the backend at most once per JVM, even if several threads ask. It publishes
     * the backend's base URL as a system property before any caller gets the backend.
     */
    val backend: StubBackend by lazy {
        StubBackend.start(0).also { System.setProperty("obterel.api.url", it.baseUrl()) }
    }
}

/** The base of the app's tests: Robolectric with the host's part, and the stub backend up before the first app starts. */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reading the property is what starts the backend, before any test of the class
            // launches the app.
            TestBackend.backend
        }
    }
}

val backend get() = TestBackend.backend
/**
 * These are getters: cache builds a new AppCache over the current application on every use, and
 * token reads through a fresh one each time.
 */
val cache get() = AppCache(RuntimeEnvironment.getApplication())
/** The device's cart token (Shared-Cart). */
val token get() = cache.userUuid

/** Sends [body] to the stub backend as the app does, for the cart of [cartToken] (and the [session] token's user). */
fun postJson(path: String, cartToken: String, body: String, session: String? = null): String {
    val connection = java.net.URL(backend.baseUrl() + path).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    // The header is sent even when empty, because signIn passes an empty token.
    connection.setRequestProperty("Shared-Cart", cartToken)
    session?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    // Kotlin's toByteArray and reader both use UTF-8.
    connection.outputStream.use { it.write(body.toByteArray()) }
    // Any status other than 200 throws an IllegalStateException whose message is the error body,
    // or empty when there is none.
    check(connection.responseCode == 200) { connection.errorStream?.reader()?.readText().orEmpty() }
    return connection.inputStream.reader().readText()
}

/** Signs [phone] in with the code the backend issued, as the login screens do, and keeps the session. */
fun signIn(phone: String) {
    postJson("user/register", "", """{"phone": "$phone", "type": "sms"}""")
    // The code is read only after the register call, because that is where the backend issues it.
    val auth = postJson("user/registerCheck", "", """{"phone": "$phone", "code": "${backend.lastCode(phone)}"}""")
    // The token field of the check's answer becomes the cache's session token.
    cache.setToken(JsonParser.parseString(auth).asJsonObject.get("token").asString)
}

/** The controller of the activity the last [launchApp] started, to rebuild it as the system does. */
lateinit var launched: ActivityController<MainActivity>

/** Starts the app from its launcher activity, with the stub backend up. */
fun launchApp(): ActivityController<MainActivity> {
    // Touching backend starts it if no test class has done so yet.
    backend
    // setup() takes the activity through create, start, postCreate, resume and visible before it
    // is recorded.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }
}

/** Runs the main looper, with the backend answering on other threads, until [done] holds. */
fun waitUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
    // Each pass advances the paused main looper's clock by 50 ms and then sleeps 10 ms of real
    // time, so the looper's clock runs ahead of the wall clock. done is first checked after one
    // idle, and false is returned once the given seconds of real time have passed.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/**
 * The fragment currently in the activity's main container, or null.
 */
val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.main)

/** Starts the app on the main shell: the tutorial passed, what's new seen, the city chosen, the cart empty. */
fun launchShell(): MainActivity {
    // These are written before the launch so the app reads them when it starts: the backend's
    // carts are cleared, and the tutorial, update dialog and city are marked done.
    backend.clearCarts()
    cache.markTutorialShown()
    settings.CatalogPreferences(RuntimeEnvironment.getApplication()).setUpdateDialogShown()
    cache.setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург"))
    // check throws an IllegalStateException if the main tabs don't appear within 30 seconds.
    return launchApp().get().also { activity -> check(waitUntil { activity.screen is MainTabsFragment }) }
}

/** Opens the shell's drawer as a user does, by the home screen's address icon; gives the shell's view. */
fun MainActivity.openDrawer(): View {
    // The icon is looked up afresh on each call, because home and its view may not exist yet or
    // may be replaced.
    val icon = { home?.view?.findViewById<View>(R.id.checkAddress) }
    // isShown requires the icon and all its ancestors to be visible and attached.
    check(waitUntil { icon()?.isShown == true })
    icon()!!.performClick()
    return screen!!.requireView()
}

/** Taps the drawer's entry [id] once the drawer offers it (it and its block shown). */
fun View.tapEntry(id: Int) {
    val entry = findViewById<View>(id)
    // Only the entry and its direct parent are checked, not further ancestors.
    check(waitUntil { entry.visibility == View.VISIBLE && (entry.parent as View).visibility == View.VISIBLE })
    entry.performClick()
}

/** The screen the delivery flow shows on [this] activity's screen (its map or city list), once its view is made. */
val MainActivity.flowScreen: Fragment?
    get() = (screen as? SelectDeliveryFlowFragment)?.childFragmentManager?.findFragmentById(R.id.container)?.takeIf { it.view != null }

/** The home catalog the shell shows in its drawer's content, once its view is made. */
val MainActivity.home: HomeFragment?
    get() = shown<HomeFragment>()?.takeIf { it.view != null }

/** Starts on the main shell and taps home's search; gives the search dialog once it shows its field. */
fun openSearch(): SearchDishDialog {
    val activity = launchShell()
    assertTrue(waitUntil { activity.home != null })
    val home = activity.home!!
    home.requireView().findViewById<View>(R.id.menuSearch).performClick()
    // The dialog is re-queried on each call, because fragment transactions on home's child manager
    // commit later than the click.
    fun dialog() = home.childFragmentManager.findFragmentByTag("pro.arora.mobile.sushishefTAG.SEARCH.DISH") as? SearchDishDialog
    assertTrue(waitUntil { dialog()?.view?.findViewById<View>(R.id.searchLayout)?.visibility == View.VISIBLE })
    return dialog()!!
}

/** The texts of the text views in [this] view and below it, in layout order. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The text of the view [id] in each row of [this] list that has one. */
fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

/** A cart in Екатеринбург with [lines] (dish to count) and chopsticks, kept by the backend from an earlier visit. */
fun cartOf(vararg lines: Pair<Int, Int>) {
    // The city is set before any product is added, and each call fails on a non-200 answer.
    postJson("cart/city", token, """{"cityId": 1}""")
    lines.forEach { (id, count) -> postJson("cart/product", token, """{"productId": $id, "count": $count}""") }
    postJson("cart/additionalProducts", token, """{"items": [{"id": 511, "count": 1}]}""")
}

/**
 * The app from its start on that cart: the launch opens the map at the address the device last chose, where
 * delivery there, or pickup at the city's restaurant, is confirmed.
 */
fun launchAndConfirm(pickup: Boolean): MainActivity {
    cache.markTutorialShown()
    cache.setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург", street = "ул. Малышева", latitude = 56.8349, longitude = 60.599))
    val activity = launchApp().get()
    // The map must have its view before its buttons are looked up below.
    assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
    val map = activity.screen!!.requireView()
    // For delivery, the button's text starting with the street shows that the map has taken the
    // address. Pickup does its own waiting inside choosePickup.
    if (pickup) map.choosePickup() else assertTrue(waitUntil { map.findViewById<TextView>(R.id.deliveryTypeButton).text.startsWith("ул. Малышева") })
    // Nothing is awaited after the tap, so callers wait for whatever screen follows.
    map.findViewById<View>(R.id.addressButton).performClick()
    return activity
}

/** Picks pickup on the delivery map's view [this] and waits for it to name the city's restaurant. */
fun View.choosePickup() {
    val types = findViewById<RadioGroup>(R.id.deliveryTypeGroup)
    // Exactly two delivery types must be offered. The one reading Самовывоз is then tapped, and
    // first throws NoSuchElementException if no button reads that.
    assertTrue(waitUntil { types.childCount == 2 })
    (0 until types.childCount).map { types.getChildAt(it) as RadioButton }.first { it.text == "Самовывоз" }.performClick()
    assertTrue(waitUntil { findViewById<TextView>(R.id.deliveryTypeButton).text == "Обтерель на Ленина" })
}

/** The screen [T] the app shows, on its own or inside the main shell. */
inline fun <reified T : Fragment> MainActivity.shown(): T? = screen as? T
    ?: (screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer) as? T

/** Taps home's cart button (a signed-in user's: a guest is asked to log in first) and waits for the cart's lines. */
fun openCart(activity: MainActivity): CartDeliveryFragment {
    assertTrue(waitUntil { activity.home?.view?.findViewById<View>(R.id.btnToCart)?.isShown == true })
    activity.home!!.requireView().findViewById<View>(R.id.btnToCart).performClick()
    // Elvis binds tighter than >, so a missing fragment, view or list counts as 0 rows, and the
    // wait goes on until at least one row is laid out.
    assertTrue(waitUntil { activity.shown<CartDeliveryFragment>()?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
    return activity.shown<CartDeliveryFragment>()!!
}

/** Home's cart button, then the cart's checkout button. */
fun openCheckout(activity: MainActivity): CartConfirmationFragment {
    openCart(activity)
    return openCheckoutFromCart(activity)
}

/**
 * Starts from an open cart: waits for its rows, taps the payment block, then waits until checkout
 * shows a non-empty total.
 */
fun openCheckoutFromCart(activity: MainActivity): CartConfirmationFragment {
    assertTrue(waitUntil { activity.shown<CartDeliveryFragment>()?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
    activity.shown<CartDeliveryFragment>()!!.requireView().findViewById<View>(R.id.paymentLayout).performClick()
    assertTrue(waitUntil { activity.shown<CartConfirmationFragment>()?.view?.findViewById<TextView>(R.id.totalSum)?.text?.isNotEmpty() == true })
    return activity.shown<CartConfirmationFragment>()!!
}

/** The payment activity the app started, once it has. */
fun MainActivity.startedPayment(): ShadowActivity.IntentForResult {
    var request: ShadowActivity.IntentForResult? = null
    // The map's location request at the start is started for a result too (a system intent, no component): skipped.
    assertTrue(waitUntil { shadowOf(this).nextStartedActivityForResult?.takeIf { it.intent.component != null }?.also { request = it } != null })
    // The first request that has a component must be the payment activity.
    assertEquals(PaymentActivity::class.java.name, request!!.intent.component!!.className)
    return request!!
}

/**
 * The host's part for PaymentActivity, whose WebView loads nothing here: [url] is loaded, its redirects followed, and
 * the URL it ends on handed to the activity's own WebViewClient; the activity's result goes back to the app.
 */
fun MainActivity.finishPayment(request: ShadowActivity.IntentForResult, url: URL) {
    val connection = url.openConnection() as HttpURLConnection
    // Reading the body makes the connection follow redirects. After that, connection.url is the
    // URL it ended on.
    connection.inputStream.use { it.readBytes() }
    val payment = Robolectric.buildActivity(PaymentActivity::class.java, request.intent).setup().get()
    // The WebView is taken to be the first child of the content view, and any other layout fails
    // this cast.
    val webView = payment.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    // The activity's own client is called directly with a WebResourceRequest built here for that
    // final URL: main frame, redirect, GET and no gesture.
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(connection.url.toString())
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    // The client must have finished the activity. Its result code and data are then delivered back
    // to this activity as the result of the request.
    assertTrue(payment.isFinishing)
    shadowOf(this).receiveResult(request.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
}

/** Taps the payment row and the payment type named [name]. */
fun choosePayment(checkout: CartConfirmationFragment, name: String) {
    checkout.requireView().findViewById<View>(R.id.paymentSelectionTitle).performClick()
    fun rows() = checkout.childFragmentManager.findFragmentByTag("cart_payment")?.view?.findViewById<RecyclerView>(R.id.recycler)
    // Exactly four payment rows must be laid out, and a name that matches none of them makes first
    // throw NoSuchElementException.
    assertTrue(waitUntil { rows()?.childCount == 4 })
    (0 until 4).map { rows()!!.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
}
