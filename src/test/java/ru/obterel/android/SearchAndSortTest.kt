/*
 * Opens the search and the home screen through AppTest's helpers and checks their lists by the
 * texts of laid-out rows; the sort test also reads the layout mode that the dialog saved to
 * CatalogPreferences.
 */
package ru.obterel.android

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import catalog.CatalogAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.view.dialog.SortCatalogDialog
import ru.obterel.android.view.fragment.HomeFragment
import settings.CatalogPreferences

/** Dish search from the home menu lists the dishes of the cart's city; the catalog sort dialog keeps the chosen layout. */
class SearchAndSortTest : AppTest() {
    private fun openHome(): HomeFragment {
        val activity = launchShell()
        assertTrue(waitUntil { activity.home != null })
        return activity.home!!
    }

    @Test
    fun typedPartOfDishNameListsTheDishesOfTheCartsCity() {
        val root = openSearch().requireView()
        // The cart is in Chelyabinsk, where the Pepperoni is not offered.
        postJson("cart/city", token, """{"cityId": 2}""")
        root.findViewById<EditText>(R.id.searchInput)!!.setText("пицц")
        val results = root.findViewById<RecyclerView>(R.id.searchRv)!!
        // Only the two pizzas offered in that city, in this order.
        assertTrue(waitUntil { results.texts(R.id.productName) == listOf("Пицца «Маргарита»", "Пицца «Четыре сыра»") })
    }

    @Test
    fun chosenSortOptionIsKeptAndClosesTheDialog() {
        val home = openHome()
        home.requireView().findViewById<View>(R.id.menuSort)!!.performClick()
        val tag = "pro.arora.mobile.sushishefTAG.SORT.CATALOG"
        var list: RecyclerView? = null
        // list is reassigned on every poll, because the dialog and its view appear only after the
        // click is handled; two rows means both options are laid out.
        assertTrue(waitUntil {
            list = (home.childFragmentManager.findFragmentByTag(tag) as? SortCatalogDialog)?.view?.findViewById(R.id.sortCatalogRecycler)
            (list?.childCount ?: 0) == 2
        })
        val rows = (0 until 2).map { list!!.getChildAt(it) as TextView }
        assertEquals(listOf("Плиткой", "Рядами"), rows.map { it.text.toString() })
        // The second row, «Рядами», must be saved as CatalogAdapter.MODE_ROWS.
        rows[1].performClick()
        // The dialog closes itself after a choice.
        assertTrue(waitUntil { home.childFragmentManager.findFragmentByTag(tag) == null })
        assertEquals(CatalogAdapter.MODE_ROWS, CatalogPreferences(home.requireContext()).getCatalogMode())
    }
}
