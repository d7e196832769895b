/*
 * Exercises the orders history and the single-order screens reached from the shell's drawer,
 * against the test backend's seeded users and orders. history() signs in a user with one finished
 * order, opens the history and returns the activity with a lookup that finds the list again on
 * each call; other tests reuse it. Further orders are made through the backend's HTTP API by
 * posting a cart, then delivery, payment and send, in that order. Assertions then read both the
 * screens and the backend's stored carts and orders.
 */
package ru.obterel.android

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import cart.sharedCartToken
import ru.obterel.android.view.fragment.FinishedOrderFragment
import ru.obterel.android.view.fragment.OrderFragmentRemake
import android.content.Intent
import com.google.android.material.chip.Chip
import org.robolectric.Robolectric
import ru.obterel.android.view.fragment.OrdersHistoryFragment

/** The history lists the backend's orders and repeats one into the cart, an empty one leads to the catalog; a
 * finished order shows its dishes and total, an unpaid online one is paid from its chip; an active order, opened
 * from its push, is cancelled with the chosen reason. */
class OrdersTest : AppTest() {
    /** The history a user with one finished order (1042) opens from the drawer, once it lists that order. */
    private fun history(): Pair<MainActivity, () -> RecyclerView?> {
        signIn("79995550042")
        val activity = launchShell()
        // Tapping the tvOrders entry makes OrdersHistoryFragment the shell's current screen.
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val list = { (activity.screen as? OrdersHistoryFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Waits for exactly one row, so callers can tap child 0 at once.
        assertTrue(waitUntil { list()?.childCount == 1 })
        return activity to list
    }

    @Test
    fun historyListsOrdersAndRepeatsOneIntoTheCart() {
        val (activity, list) = history()
        assertTrue(list()!!.texts().contains("Заказ № 1042"))

        list()!!.getChildAt(0).findViewById<View>(R.id.repeatOrderButton).performClick()
        // The repeat button opens a confirmation tagged repeat_order in the current screen's child
        // fragment manager. Its dialog is non-null only once it is shown.
        val dialog = { activity.screen!!.childFragmentManager.findFragmentByTag("repeat_order") as? DialogFragment }
        assertTrue(waitUntil { dialog()?.dialog != null })
        (dialog()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The repeated lines go into the cart named by the app cache's shared cart token, and that
        // cart is then read from the backend.
        val token = activity.appCache.sharedCartToken()
        assertTrue(waitUntil { backend.cart(token)?.getAsJsonArray("items")?.size() == 2 })
        val items = backend.cart(token)!!.getAsJsonArray("items").map { it.asJsonObject }
        // Order 1042 holds product 201 once and product 302 twice, and both lines are copied with
        // their counts.
        assertEquals(mapOf(201 to 1, 302 to 2), items.associate { it.get("productId").asInt to it.get("count").asInt })
    }

    @Test
    fun historyShowsAFailedFirstPageAsAnErrorNotAsLoading() {
        signIn("79990002601")
        // The orders/list calls are counted before launch, so the test can tell when home's own
        // request has gone out.
        val polls = backend.calls("orders/list")
        val activity = launchShell()
        // Home asks for the current orders first; the history's request is the one that fails.
        assertTrue(waitUntil { backend.calls("orders/list") > polls })
        // Only the next single call to orders/list answers 500 with this message, and that call is
        // the history's first page.
        backend.failNext("orders/list", 1, 500, "Сервер недоступен")
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val view = { (activity.screen as? OrdersHistoryFragment)?.view }
        assertTrue(waitUntil { view()?.findViewById<View>(R.id.errorLayout)?.isShown == true })
        // On a failed first page the loading shimmer must be hidden, not left running under the
        // error.
        assertFalse(view()!!.findViewById<View>(R.id.shimmerLayout).isShown)
    }

    @Test
    fun historyLoadsItsNextPageAtItsBottom() {
        signIn("79990002602")
        val activity = launchShell()
        // 21 orders: one more than a page.
        repeat(21) {
            // Each pass fills the cart, sets pickup and cash payment, then sends it, which makes
            // one order.
            cartOf(102 to 2)
            postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "self", "departmentId": 11}""")
            postJson("cart/payment", token, """{"paymentType": "cash"}""")
            postJson("cart/send", token, "{}", cache.getToken())
        }
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val view = { (activity.screen as? OrdersHistoryFragment)?.view }
        val list = { view()?.findViewById<RecyclerView>(R.id.recyclerView) }
        // A full first page holds 20 rows. Waiting for a laid-out list, with height > 0, gives the
        // scroll something to move.
        assertTrue(waitUntil { list()?.adapter?.itemCount == 20 && list()!!.height > 0 })
        // A scroll far past the end reaches the bottom whatever the content height, and that is
        // what asks for the next page.
        view()!!.findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0, 100_000)
        assertTrue(waitUntil { list()!!.adapter!!.itemCount > 20 })
    }

    @Test
    fun finishedOrderShowsItsDishesAndTotal() {
        val (activity, list) = history()
        list()!!.getChildAt(0).performClick()
        val root = { (activity.screen as? FinishedOrderFragment)?.view }
        assertTrue(waitUntil { root()?.findViewById<RecyclerView>(R.id.productsRecycler)?.childCount == 2 })
        val texts = root()!!.findViewById<RecyclerView>(R.id.productsRecycler).texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Пицца «Маргарита»", "Кола 0,5 л")))
        val total = root()!!.findViewById<TextView>(R.id.finalPriceValue).text.toString()
        // The total is again 499 + 2 × 119 = 737.
        assertEquals(util.PriceFormatter.format(499f + 2 * 119f), total)
    }

    @Test
    fun emptyHistoryLeadsToTheShellsCatalog() {
        signIn("79995550043")
        val activity = launchShell()
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val button = { (activity.screen as? OrdersHistoryFragment)?.view?.findViewById<View>(R.id.toCatalogButton) }
        assertTrue(waitUntil { button()?.isShown == true })
        button()!!.performClick()
        // The catalog button returns to MainTabsFragment with its home tab attached.
        assertTrue(waitUntil { activity.screen is MainTabsFragment && activity.home != null })
    }

    @Test
    fun unpaidOnlineOrderIsPaidFromItsChip() {
        signIn("79995550044")
        val activity = launchShell()
        // The user ordered online from this cart and left the payment page unpaid.
        cartOf(102 to 2)
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "self", "departmentId": 11}""")
        postJson("cart/payment", token, """{"paymentType": "online"}""")
        // This sends an online order whose payment page is never visited, so it stays unpaid.
        postJson("cart/send", token, """{"email": "a@example.ru"}""", cache.getToken())
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val list = { (activity.screen as? OrdersHistoryFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        assertTrue(waitUntil { list()?.childCount == 1 })
        list()!!.getChildAt(0).performClick()
        val chip = { (activity.screen as? FinishedOrderFragment)?.view?.findViewById<Chip>(R.id.repeatChip) }
        // The chip shows its close icon only for the unpaid order. Waiting for it confirms that
        // state has loaded before the tap.
        assertTrue(waitUntil { chip()?.isCloseIconVisible == true })
        chip()!!.performClick()
        val request = activity.startedPayment()
        val page = request.intent.getStringExtra("pro.arora.mobile.sushishef.extra.PAYMENT_URL")!!
        // The "/paid" path under the payment page completes the payment, as the backend's paid
        // flag checked below shows.
        activity.finishPayment(request, java.net.URL("$page/paid"))
        assertTrue(waitUntil { chip()!!.text == "Оплачен" && !chip()!!.isCloseIconVisible })
        // The page URL ends with the order id, so a page URL ending in "/1234" gives order 1234.
        assertTrue(backend.order(page.substringAfterLast('/').toInt())!!.get("paid").asBoolean)
    }

    @Test
    fun cancelDialogCancelsTheActiveOrderWithTheChosenReason() {
        // The order push's deep link opens the active order; its cancel button opens the dialog.
        val intent = Intent().putExtra("action", "show_order").putExtra("order_id", "5002")
        // The activity is built straight from the push intent, without signIn, for the seeded
        // active order 5002.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val fragment = { activity.screen as? OrderFragmentRemake }
        assertTrue(waitUntil { fragment()?.view?.findViewById<View>(R.id.orderCancelButton)?.isShown == true })
        fragment()!!.requireView().findViewById<View>(R.id.orderCancelButton).performClick()
        val dialog = { fragment()!!.childFragmentManager.findFragmentByTag("cancel_order")?.view }
        assertTrue(waitUntil { dialog() != null })
        // Choosing the changed-mind reason sends "Передумал", which the backend stores as
        // cancelReason.
        dialog()!!.findViewById<RadioButton>(R.id.changedMindButton).performClick()
        dialog()!!.findViewById<View>(R.id.cancelOrderButton).performClick()

        assertTrue(waitUntil { backend.order(5002)!!.get("status").asString == "canceled" })
        assertEquals("Передумал", backend.order(5002)!!.get("cancelReason").asString)
    }
}
