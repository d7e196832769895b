/*
 * Checks the live order screen as the backend moves its orders through their statuses. The checks
 * cover dishes and total, the courier's route on the map, a tip with its receipt, the push warning
 * banner and the pickup arrival button. The @Before hook routes RxJava's computation timers onto
 * the main looper and the @After hook restores them, so passMinutes moves the backend clock and
 * the device clock together and the app's polling sees each new status. Orders are opened from the
 * order push's deep link after signIn. The screen is looked up afresh on every poll through
 * orderView and status, which give null until an OrderFragmentRemake with a view is current.
 */
package ru.obterel.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.yandex.mapkit.mapview.MapView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.view.fragment.OrderFragmentRemake
import ru.obterel.android.view.fragment.TipsFragment
import ru.obterel.android.view.fragment.TipsReceiptFragment
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import org.junit.Assert.assertFalse

/** The current order, its courier on the map (an order the checkout made too), a tip and its receipt; the backend moves the orders on. */
class OrderTrackingTest : AppTest() {
    /** RxJava's timers (the app's polling) run on the main looper, so Robolectric's clock moves them. */
    @Before
    fun timersOnTheDeviceClock() = RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }

    /**
     * Restores RxJava's default computation scheduler after each test, so later tests run on real
     * timers.
     */
    @After
    fun realTimers() = RxJavaPlugins.setComputationSchedulerHandler(null)

    /** Time passes at the backend and on the device. */
    private fun passMinutes(minutes: Long) {
        // The backend moves first, in milliseconds (3 minutes is 180_000), so the polls fired on
        // the next line already see the new status.
        backend.advanceClock(minutes * 60_000)
        // idleFor runs every main-looper task due within the span, which fires the app's poll
        // timers as the minutes pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    }

    /** Signs [phone] in and opens its order [orderId] from the order push's deep link. */
    private fun openOrder(phone: String, orderId: Int): ActivityController<MainActivity> {
        signIn(phone)
        // The order id goes as a string extra, in the same shape the shell reads from an order
        // push.
        val intent = Intent().putExtra("action", "show_order").putExtra("order_id", "$orderId")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Gives null while another screen is current or the view is not yet created, which lets
     * waitUntil poll through the transition.
     */
    private fun ActivityController<MainActivity>.orderView() = (get().screen as? OrderFragmentRemake)?.view

    private fun ActivityController<MainActivity>.status() = orderView()?.findViewById<TextView>(R.id.orderStatusText)?.text?.toString()

    /** The map stand-in the screen put into its map container. */
    private fun View.map(): MapView = (findViewById<FrameLayout>(R.id.fragmentContainerView) ?: findViewById(R.id.exceptionText)).getChildAt(0) as MapView

    @Test
    fun orderShowsItsDishesAndMovesOnToTheCourierRoute() {
        val app = openOrder("79990000031", 5003)
        // Waits for both the first status and both dish rows before the texts are read.
        assertTrue(waitUntil { app.status() == "Заказ принят" && app.orderView()!!.findViewById<RecyclerView>(R.id.orderRecyclerView).childCount == 2 })
        val view = app.orderView()!!
        assertTrue(view.findViewById<View>(R.id.orderRecyclerView).texts().containsAll(listOf("Пицца «Маргарита»", "Кола 0,5 л")))
        // The total traced is 499 + 2 × 119 = 737, formatted by the app's own formatter so the
        // check does not depend on its currency layout.
        assertEquals(util.PriceFormatter.format(499f + 2 * 119f), view.findViewById<TextView>(R.id.totalPrice).text.toString())

        // After 3 minutes the backend reports cooking, and after 13 more (16 in all) the courier
        // is on the way and the map holds two polylines.
        passMinutes(3)
        assertTrue(waitUntil { app.status() == "Готовим" })
        passMinutes(13)
        assertTrue(waitUntil { app.status() == "Курьер в пути" && view.map().map.mapObjects.polylines.size == 2 })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mapConstraint).visibility)
    }

    @Test
    fun orderMadeAtTheCheckoutShowsItsCourier() {
        // The checkout's order keeps the cart's restaurant and address, which its courier's route joins.
        signIn("79990000035")
        // Carts are cleared first, so the order holds only two of product 102.
        backend.clearCarts()
        cartOf(102 to 2)
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "delivery", "address": {"cityName": "Екатеринбург",
            "street": "ул. Малышева", "house": "5", "latitude": 56.8349, "longitude": 60.599}}""")
        postJson("cart/payment", token, """{"paymentType": "cash"}""")
        // cart/send also takes the session token, and its JSON reply carries the new order's id,
        // which is read below.
        val sent = postJson("cart/send", token, "{}", cache.getToken())
        val app = openOrder("79990000035", JsonParser.parseString(sent).asJsonObject.get("orderId").asInt)
        assertTrue(waitUntil { app.status() == "Заказ принят" })
        // These are the same 16 minutes the seeded orders need to reach the courier stage.
        passMinutes(16)
        assertTrue(waitUntil { app.status() == "Курьер в пути" && app.orderView()!!.map().map.mapObjects.polylines.size == 2 })
    }

    @Test
    fun courierMapDrawsTheRouteAndMarksAnOldPositionStale() {
        val app = openOrder("79990000032", 5004)
        assertTrue(waitUntil { app.status() == "Заказ принят" })
        passMinutes(16)
        assertTrue(waitUntil { app.status() == "Курьер в пути" })

        app.orderView()!!.findViewById<View>(R.id.courierPositionButton).performClick()
        // Robolectric only records the started intent, so the test pauses the order screen and
        // builds CourierPositionActivity from that intent itself.
        val started = shadowOf(app.get()).nextStartedActivity
        assertEquals(CourierPositionActivity::class.java.name, started.component?.className)
        app.pause()
        val courier = Robolectric.buildActivity(CourierPositionActivity::class.java, started).setup().get()
        // Re-read on every call, this gives null until a fragment's view sits in R.id.main.
        val screen = { courier.supportFragmentManager.findFragmentById(R.id.main)?.view }
        assertTrue(waitUntil { screen()?.let { it.map().map.mapObjects.polylines.size == 2 } == true })
        // A position that was just reported is not stale, so the stale label starts hidden.
        assertEquals(View.GONE, screen()!!.findViewById<View>(R.id.staleText).visibility)

        // The courier reached the door ten minutes into its drive and reports no more; five minutes later its position is stale.
        passMinutes(15)
        assertTrue(waitUntil { screen()!!.findViewById<View>(R.id.staleText).visibility == View.VISIBLE })
    }

    @Test
    fun tipIsPaidOnItsPaymentPageAndItsReceiptShared() {
        val app = openOrder("79990000033", 5005)
        assertTrue(waitUntil { app.status() == "Заказ принят" })
        passMinutes(16)
        // The tip button shows only once the order reaches the courier stage, 16 minutes in.
        assertTrue(waitUntil { app.orderView()?.findViewById<View>(R.id.orderTipsButton)?.visibility == View.VISIBLE })
        app.orderView()!!.findViewById<View>(R.id.orderTipsButton).performClick()
        val tips = { (app.get().screen as? TipsFragment)?.view }
        // The backend offers one payment type for tips, so the group has a single radio child.
        assertTrue(waitUntil { tips()?.findViewById<RadioGroup>(R.id.paymentTypes)?.childCount == 1 })
        val input = tips()!!.findViewById<EditText>(R.id.tipsInput)
        val pay = tips()!!.findViewById<View>(R.id.payButton)
        input.setText("0")
        // A zero tip keeps the pay button disabled, and no payment is started.
        assertFalse(pay.isEnabled)

        input.setText("150")
        pay.performClick()
        // startedPayment gives the for-result request the app launched for the payment page.
        // finishPayment later answers it with the page's final URL.
        val request = app.get().startedPayment()
        // The payment page (PaymentActivity's WebView) pays the tip and ends on result?success=1.
        app.get().finishPayment(request, java.net.URL(request.intent.getStringExtra("pro.arora.mobile.sushishef.extra.PAYMENT_URL")!!))

        val receipt = { (app.get().screen as? TipsReceiptFragment)?.view }
        assertTrue(waitUntil { receipt()?.findViewById<View>(R.id.receiptContainer)?.visibility == View.VISIBLE })
        // The receipt page is fetched straight from the WebView's last loaded URL and must show
        // the 150 tip.
        val url = shadowOf(receipt()!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(java.net.URL(url).readText().contains("150 ₽"))
        receipt()!!.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(app.get()).nextStartedActivity
        // The share chooser wraps the real send intent under EXTRA_INTENT, and its text is the
        // receipt URL.
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun warningBannerOffersToTurnNotificationsOn() {
        signIn("79990002603")
        backend.clearCarts()
        cartOf(102 to 2)
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "self", "departmentId": 11}""")
        postJson("cart/payment", token, """{"paymentType": "cash"}""")
        val sent = postJson("cart/send", token, "{}", cache.getToken())
        // Pushes are turned off in the backend settings to make the banner appear. The finally
        // block turns them back on so other tests see the default.
        backend.setSetting("isPushEnabled", false)
        try {
            val app = openOrder("79990002603", JsonParser.parseString(sent).asJsonObject.get("orderId").asInt)
            // takeIf gives null while the button exists but is hidden, so the wait lasts until the
            // banner is actually shown.
            val button = { app.orderView()?.findViewById<TextView>(R.id.notificationButton)?.takeIf { it.isShown } }
            assertTrue(waitUntil { button()?.text?.toString() == "Включить" })
            button()!!.performClick()
            assertTrue(waitUntil { app.get().screen!!.childFragmentManager.findFragmentByTag("enable_push_dialog") != null })
        } finally {
            backend.setSetting("isPushEnabled", true)
        }
    }

    @Test
    fun selfCarArrivalIsRefusedUntilTheOrderIsCooking() {
        val app = openOrder("79990000034", 5006)
        assertTrue(waitUntil { app.status() == "Заказ принят" })
        val arrived = app.orderView()!!.findViewById<View>(R.id.btnSelfCarArrived)
        arrived.performClick()
        // Before cooking starts, the backend refuses the arrival. The app answers with this toast
        // and keeps the button enabled so it can be tapped again.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Не удалось сообщить ресторану о приезде" })
        assertTrue(arrived.isEnabled)

        passMinutes(3)
        assertTrue(waitUntil { app.status() == "Готовим" })
        arrived.performClick()
        // Once the order is cooking the arrival is accepted, the button is disabled and the
        // backend stores arrivedAt on the order.
        assertTrue(waitUntil { !arrived.isEnabled })
        assertTrue(backend.order(5006)!!.has("arrivedAt"))
    }
}
