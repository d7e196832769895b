/*
 * Tests the home catalog: the category strip, the dish list and the banners loaded from the
 * backend. It also tests that tapping a category scrolls the list and that scrolling moves the
 * strip's selection, along with the stop-list dialog, the order poll across a pause, and the
 * reload after a client error. Most checks rely on texts(), which reads only laid-out rows, so the
 * position of the scroll decides what it returns. drag sends raw touch events, so the list scrolls
 * the way a finger would move it. The second test works through the backend's cart and order
 * endpoints with the user's token.
 */
package ru.obterel.android

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import catalog.CatalogAdapter
import com.google.gson.JsonParser
import catalogmodel.Product
import categories.CategoryAdapter
import delivery.DeliveryAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.dialog.StopListNewDialog

/**
 * The home catalog shows the backend's categories, dishes and banners; a tapped category scrolls
 * into view, and the category strip follows the user's scroll.
 */
class HomeCatalogTest : AppTest() {
    /**
     * Collects one text for each laid-out child: the child's own text if it is a TextView
     * (headers, strip entries), otherwise its productName. Children with neither add nothing.
     */
    private fun RecyclerView.texts(): List<String> {
        val texts = mutableListOf<String>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TextView) texts += child.text.toString()
            else child.findViewById<TextView>(R.id.productName)?.let { texts += it.text.toString() }
        }
        return texts
    }

    /** A finger drag over [view] by [dy] px, in small steps. */
    private fun drag(view: android.view.View, dy: Float) {
        // All events share one down time. The finger starts at the horizontal centre, a quarter of
        // the way down.
        val time = android.os.SystemClock.uptimeMillis()
        val x = view.width / 2f
        var y = view.height / 4f
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        // Twenty moves of dy/20 each. For dy 1000 that is 50 px per step at 10, 20 … 200 ms, then
        // the finger lifts at 300 ms.
        repeat(20) {
            y += dy / 20
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + it * 10L + 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 300, android.view.MotionEvent.ACTION_UP, x, y, 0))
        // The condition is never true, so the call runs for its full wait. This lets the fling
        // settle before the caller reads the list.
        waitUntil(1) { false }
    }

    @Test
    fun catalogShowsBackendMenuAndCategoryTapScrollsToIt() {
        val activity = launchShell()
        // The elvis binds before the comparison, so a missing home or list counts as 0 children
        // and the wait keeps polling.
        assertTrue(waitUntil { activity.home?.view?.findViewById<RecyclerView>(R.id.rvCatalog)?.childCount ?: 0 > 0 })
        val root = activity.home!!.requireView()
        val strip = root.findViewById<RecyclerView>(R.id.rvCategory)
        val catalog = root.findViewById<RecyclerView>(R.id.rvCatalog)

        assertEquals(listOf("Роллы", "Пицца", "Напитки"), strip.texts())
        assertTrue(catalog.texts().containsAll(listOf("Роллы", "Ролл «Филадельфия»", "Ролл «Калифорния»")))
        val banners = root.findViewById<RecyclerView>(R.id.rvStories)
        assertTrue(waitUntil { banners.texts() == listOf("Пицца «Маргарита» со скидкой", "Все роллы") })

        // Child 2 is the third category, «Напитки».
        strip.getChildAt(2).performClick()
        // This wait's result is not asserted; the assertions after it do the checking.
        waitUntil { catalog.texts().contains("Кола 0,5 л") }
        assertEquals(2, (strip.adapter as CategoryAdapter).getSelectedPosition())
        assertTrue(catalog.texts().containsAll(listOf("Напитки", "Морс клюквенный 0,5 л", "Кола 0,5 л")))
        // Scrolling to drinks pushes the first category's dishes off the screen.
        assertFalse(catalog.texts().contains("Ролл «Филадельфия»"))

        // Dragging the finger down 1000 px scrolls back to the top. The strip's selection follows
        // to the first category.
        drag(catalog, 1000f)
        assertTrue(catalog.texts().contains("Ролл «Филадельфия»"))
        assertEquals(0, (strip.adapter as CategoryAdapter).getSelectedPosition())
    }

    /**
     * The stop list the activity's check found at the start reaches home once it is up; a pause leaves
     * home's poll of the user's orders running; a 4xx reloads the catalog.
     */
    @Test
    fun stopListFoundAtTheStartReachesHomeAndAClientErrorReloadsTheCatalog() {
        signIn("79990000041")
        backend.clearCarts()
        cache.markTutorialShown()
        cache.setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург"))
        cartOf(103 to 2)
        val controller = launchApp()
        val activity = controller.get()
        // A cart with dishes opens the map first; back from it, home shows what the check found.
        assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
        activity.screen!!.requireView().findViewById<View>(R.id.backButton).performClick()
        // Looks up the stop-list dialog by tag in the activity's own fragment manager, not in
        // home's.
        val stopList = { (activity.supportFragmentManager.findFragmentByTag("StopListNewDialog.TAG") as? StopListNewDialog)?.dialog as? AlertDialog }
        assertTrue(waitUntil { stopList() != null })
        assertEquals("Ролл «Запечённый с угрём»", stopList()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Reads the adapter's whole current list, not only the rows on screen, so dishes off
        // screen count. filterIsInstance drops the category headers.
        val dishes = { (activity.home?.view?.findViewById<RecyclerView>(R.id.rvCatalog)?.adapter as? CatalogAdapter)?.currentList.orEmpty()
            .filterIsInstance<Product>().map { it.name } }
        assertTrue(waitUntil { "Пицца «Пепперони»" in dishes() })

        // After a pause without a stop (a dialog over the activity), an order made meanwhile still shows.
        backend.clearCarts()
        // The pause and resume come before the order is made, so the order can only show if home's
        // poll survived the pause.
        controller.pause().resume()
        cartOf(102 to 2)
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "self", "departmentId": 11}""")
        postJson("cart/payment", token, """{"paymentType": "cash"}""")
        // Sending the cart returns JSON whose orderId then gives the order's code through the
        // backend.
        val sent = JsonParser.parseString(postJson("cart/send", token, "{}", cache.getToken())).asJsonObject.get("orderId").asInt
        val title = "Заказ № " + backend.order(sent)!!.get("code").asString
        assertTrue(waitUntil { title in activity.home!!.requireView().findViewById<RecyclerView>(R.id.rvCurrentOrders).texts(R.id.orderTitle) })

        // The device's city is now Челябинск, where «Пепперони» is not made.
        cache.setCityId(2)
        // The next cart request fails with 400. On resume, that client error makes home reload the
        // catalog for city 2.
        backend.failNext("cart", 1, 400, "Корзина недоступна")
        controller.pause().resume()
        // isNotEmpty rules out passing on a catalog that is empty while it reloads.
        assertTrue(waitUntil { dishes().isNotEmpty() && "Пицца «Пепперони»" !in dishes() })
    }
}
