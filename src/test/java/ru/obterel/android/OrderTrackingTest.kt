package ru.obterel.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yandex.mapkit.mapview.MapView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.obterel.android.view.fragment.OrderFragmentRemake

/** J27 the current order, J28 its courier on the map, J30 a tip and its receipt; the backend moves the orders on. */
@RunWith(AppTestRunner::class)
class OrderTrackingTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    /** RxJava's timers (the app's polling) run on the main looper, so Robolectric's clock moves them. */
    @Before
    fun timersOnTheDeviceClock() = RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }

    @After
    fun realTimers() = RxJavaPlugins.setComputationSchedulerHandler(null)

    /** Time passes at the backend and on the device. */
    private fun passMinutes(minutes: Long) {
        TestBackend.backend.advanceClock(minutes * 60_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Signs [phone] in and opens its order [orderId] from the order push's deep link. */
    private fun openOrder(phone: String, orderId: Int): ActivityController<MainActivity> {
        signIn(phone)
        val intent = Intent().putExtra("action", "show_order").putExtra("order_id", "$orderId")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun ActivityController<MainActivity>.orderView() = (get().screen as? OrderFragmentRemake)?.view

    private fun ActivityController<MainActivity>.status() = orderView()?.findViewById<TextView>(R.id.orderStatusText)?.text?.toString()

    /** The map stand-in the screen put into its map container. */
    private fun View.map(): MapView = (findViewById<FrameLayout>(R.id.fragmentContainerView) ?: findViewById(R.id.exceptionText)).getChildAt(0) as MapView

    @Test
    fun orderShowsItsDishesAndMovesOnToTheCourierRoute() {
        val app = openOrder("79990000031", 5003)
        assertTrue(waitUntil { app.status() == "Заказ принят" && app.orderView()!!.findViewById<RecyclerView>(R.id.orderRecyclerView).childCount == 2 })
        val view = app.orderView()!!
        assertTrue(view.findViewById<View>(R.id.orderRecyclerView).texts().containsAll(listOf("Пицца «Маргарита»", "Кола 0,5 л")))
        assertEquals(util.PriceFormatter.format(499f + 2 * 119f), view.findViewById<TextView>(R.id.totalPrice).text.toString())

        passMinutes(3)
        assertTrue(waitUntil { app.status() == "Готовим" })
        passMinutes(13)
        assertTrue(waitUntil { app.status() == "Курьер в пути" && view.map().map.mapObjects.polylines.size == 2 })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mapConstraint).visibility)
    }

    @Test
    fun courierMapDrawsTheRouteAndMarksAnOldPositionStale() {
        val app = openOrder("79990000032", 5004)
        assertTrue(waitUntil { app.status() == "Заказ принят" })
        passMinutes(16)
        assertTrue(waitUntil { app.status() == "Курьер в пути" })

        app.orderView()!!.findViewById<View>(R.id.courierPositionButton).performClick()
        val started = shadowOf(app.get()).nextStartedActivity
        assertEquals(CourierPositionActivity::class.java.name, started.component?.className)
        app.pause()
        val courier = Robolectric.buildActivity(CourierPositionActivity::class.java, started).setup().get()
        val screen = { courier.supportFragmentManager.findFragmentById(R.id.main)?.view }
        assertTrue(waitUntil { screen()?.let { it.map().map.mapObjects.polylines.size == 2 } == true })
        assertEquals(View.GONE, screen()!!.findViewById<View>(R.id.staleText).visibility)

        // The courier reached the door ten minutes into its drive and reports no more; five minutes later its position is stale.
        passMinutes(15)
        assertTrue(waitUntil { screen()!!.findViewById<View>(R.id.staleText).visibility == View.VISIBLE })
    }
}
