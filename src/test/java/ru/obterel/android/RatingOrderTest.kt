/*
 * Drives the rating dialog tagged RatingOrderRedesign from three entry points: a MainActivity
 * started with score_order extras, home's bottom sheet, and the history list's rate button. Each
 * test finds the dialog in the child fragment manager of the screen that opened it, sets stars
 * directly on RatingBars, and then reads what the test backend stored for the order. Rows are
 * reached by position, so the helpers and index lookups depend on each row's child order: title
 * first, stars second.
 */
package ru.obterel.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.view.fragment.OrdersHistoryFragment

/** Home's sheet asks to rate the latest finished order; one rated from the history shows its rating there; the score_order push opens the rating dialog with the order's dishes; stars for the order, a dish and its component reach the backend. */
class RatingOrderTest : AppTest() {
    /**
     * Only the rows the RecyclerView has laid out as children, not every adapter item, so counts
     * are compared after layout.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map(::getChildAt)

    /**
     * The row's first child holds its title; a row laid out differently throws ClassCastException.
     */
    private fun View.title() = ((this as ViewGroup).getChildAt(0) as TextView).text.toString()

    @Test
    fun scoreOrderPushRatesOrderDishAndComponent() {
        // Started with the extras that a score_order push tap carries, without signing in.
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("action", "score_order").putExtra("order_id", "5001")).setup().get()
        // The dialog lives in MainTabsFragment's child fragment manager; this is null while
        // another screen shows.
        val dialogs = { (activity.screen as? MainTabsFragment)?.childFragmentManager }

        val products = { dialogs()?.findFragmentByTag("RatingOrderRedesign")?.view?.findViewById<RecyclerView>(R.id.recyclerProducts) }
        // Both of the order's dishes, in this order, once its details have loaded.
        assertTrue(waitUntil { products()?.rows()?.map { it.title() } == listOf("Пицца «Маргарита»", "Кола 0,5 л") })
        val root = products()!!.rootView
        root.findViewById<RatingBar>(R.id.ratingScoreOrder).rating = 4f
        // The order's options are CheckBox rows. The test picks the one with this text, which the
        // later check expects to be the option with id 3.
        val cold = { root.findViewById<RecyclerView>(R.id.recyclerDetails).rows().map { it as CheckBox }.firstOrNull { it.text == "Блюда остыли" } }
        assertTrue(waitUntil { cold() != null })
        cold()!!.performClick()

        // Fewer than 5 stars for a dish with components asks for the components' stars.
        ((products()!!.rows()[0] as ViewGroup).getChildAt(1) as RatingBar).rating = 3f
        val components = { dialogs()?.findFragmentByTag("androidx.multidex.rating_order_components") as? DialogFragment }
        // The pizza has two components, so two rows are expected.
        assertTrue(waitUntil { components()?.view?.findViewById<RecyclerView>(R.id.componentsList)?.childCount == 2 })
        // Only the second component gets stars (2) and the first stays unrated, so the backend
        // later holds null, then 2.
        val list = components()!!.requireView().findViewById<RecyclerView>(R.id.componentsList)
        ((list.rows()[1] as ViewGroup).getChildAt(1) as RatingBar).rating = 2f
        components()!!.requireView().findViewById<View>(R.id.saveButton).performClick()

        root.findViewById<EditText>(R.id.inputFeedback).setText("Пицца остыла")
        root.findViewById<View>(R.id.btnSubmit).performClick()

        val order = { backend.order(5001)!! }
        // Polls until the order's stars are stored, then checks the rest: the opinion text,
        // exactly option 3 checked, 3 stars on the pizza and its components' stars.
        assertTrue(waitUntil { order().getAsJsonObject("rating").get("rating").asInt == 4 })
        val rating = order().getAsJsonObject("rating")
        assertEquals("Пицца остыла", rating.get("opinion").asString)
        assertEquals(listOf(3), rating.getAsJsonArray("options").map { it.asJsonObject }.filter { it.get("isChecked").asBoolean }.map { it.get("id").asInt })
        val pizza = order().getAsJsonArray("items")[0].asJsonObject
        assertEquals(3, pizza.get("rating").asInt)
        // A component without stars has no rating field, which get turns into null.
        assertEquals(listOf(null, 2), pizza.getAsJsonArray("components").map { it.asJsonObject.get("rating")?.asInt })
        // The dialog removes itself after a successful submit.
        assertTrue(waitUntil { dialogs()!!.findFragmentByTag("RatingOrderRedesign") == null })
    }

    @Test
    fun ratingDialogStopsLoadingWhenItsOrderFailsToLoad() {
        // Only the first details request for this order fails, with a 500.
        backend.failNext("orders/details/5001", 1, 500, "Сервер недоступен")
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("action", "score_order").putExtra("order_id", "5001")).setup().get()
        val dialog = { (activity.screen as? MainTabsFragment)?.childFragmentManager?.findFragmentByTag("RatingOrderRedesign")?.view }
        assertTrue(waitUntil { ShadowToast.getLatestToast() != null })
        // The dialog is still there but its loading layout is hidden; dialog()!! fails if the
        // dialog closed instead.
        assertFalse(dialog()!!.findViewById<View>(R.id.layoutLoading).isShown)
    }

    @Test
    fun homeAsksToRateTheLatestFinishedOrder() {
        signIn("79990000035")
        val activity = launchShell()
        // Null while the sheet is hidden, so the wait covers the sheet appearing and then
        // expanding.
        val sheet = { activity.home?.view?.findViewById<View>(R.id.bottomSheet)?.takeIf { it.isShown } }
        assertTrue(waitUntil { sheet()?.let { BottomSheetBehavior.from(it).state } == BottomSheetBehavior.STATE_EXPANDED })
        // The sheet shows number 1048, while the rating below lands on backend order 5007, so the
        // number shown is not the backend's order id.
        assertEquals("№ 1048", sheet()!!.findViewById<TextView>(R.id.tvNumber).text.toString())
        // Five stars on the sheet open the full rating dialog for that order, which has one dish.
        sheet()!!.findViewById<RatingBar>(R.id.ratingBar).rating = 5f

        val dialog = { activity.home!!.childFragmentManager.findFragmentByTag("RatingOrderRedesign")?.view }
        assertTrue(waitUntil { dialog()?.findViewById<RecyclerView>(R.id.recyclerProducts)?.childCount == 1 })
        dialog()!!.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(waitUntil { backend.order(5007)!!.getAsJsonObject("rating")?.get("rating")?.asInt == 5 })
    }

    @Test
    fun orderRatedFromTheHistoryShowsItsRatingThere() {
        signIn("79990000036")
        val activity = launchShell()
        activity.openDrawer().tapEntry(R.id.tvOrders)
        val history = { activity.screen as? OrdersHistoryFragment }
        val row = { history()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.getChildAt(0) as? ViewGroup }
        // The row's rate button, found by its text; null once the order is rated.
        val rate = { row()?.children?.firstOrNull { it is Button && it.text == "Оценить" } }
        assertTrue(waitUntil { rate() != null })
        rate()!!.performClick()

        val dialog = { history()!!.childFragmentManager.findFragmentByTag("RatingOrderRedesign")?.view }
        assertTrue(waitUntil { dialog()?.findViewById<RecyclerView>(R.id.recyclerProducts)?.childCount == 1 })
        dialog()!!.findViewById<RatingBar>(R.id.ratingScoreOrder).rating = 5f
        dialog()!!.findViewById<View>(R.id.btnSubmit).performClick()
        // After rating, the button is gone and the row shows a single RatingBar with the 5 stars
        // given.
        assertTrue(waitUntil { rate() == null && row()?.children?.filterIsInstance<RatingBar>()?.singleOrNull()?.rating == 5f })
    }
}
