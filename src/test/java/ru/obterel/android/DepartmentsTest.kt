/*
 * Tests the restaurants screen for the cart's city. The city is set to 2 in both the cache and the
 * backend cart. The test opens the drawer entry, waits for the map mode, switches to the list,
 * checks the single restaurant row, and checks that its call button starts a dial intent recorded
 * by Robolectric.
 */
package ru.obterel.android

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cart.sharedCartToken
import delivery.DeliveryAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.view.activity.DepartmentsInfoFlowFragment
import ru.obterel.android.view.fragment.DepartmentsListFragment
import ru.obterel.android.view.fragment.DepartmentsMapFragment

/** The restaurants of the cart's city, on the map and as a list whose call button dials. */
class DepartmentsTest : AppTest() {
    @Test
    fun listShowsTheCartCityDepartmentsAndDials() {
        backend.clearCarts()
        // The application is needed so that shadowOf(app).nextStartedActivity can read the intent
        // the call button starts.
        val app = RuntimeEnvironment.getApplication() as ObterelApplication
        cache.markTutorialShown()
        cache.setCartAddress(DeliveryAddress(cityId = 2, cityName = "Челябинск"))
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })
        // Posting city 2 through the shared cart token puts the backend cart in the same city as
        // the cache.
        postJson("cart/city", cache.sharedCartToken(), """{"cityId":2}""")

        // The drawer's entry for the backend's "departments_navigation_url" item.
        val items = activity.openDrawer().findViewById<RecyclerView>(R.id.rvNavItems)
        // Finds the entry among the laid-out children by its text. It gives null until the
        // drawer's items load.
        val entry = { (0 until items.childCount).map { items.getChildAt(it) as TextView }.firstOrNull { it.text == "Рестораны" } }
        assertTrue(waitUntil { entry() != null })
        entry()!!.performClick()
        assertTrue(waitUntil { activity.screen is DepartmentsInfoFlowFragment })
        val flow = activity.screen as DepartmentsInfoFlowFragment
        // Returns whichever fragment the container holds now, so mode switches are seen.
        val shown = { flow.childFragmentManager.findFragmentById(R.id.container) }
        assertTrue(waitUntil { shown() is DepartmentsMapFragment })

        flow.requireView().findViewById<TextView>(R.id.modeList)!!.performClick()
        // City 2 has exactly one restaurant, so the list shows a single row.
        assertTrue(waitUntil { (shown() as? DepartmentsListFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 1 })
        // The list fragment's root view is the RecyclerView itself.
        val item = (shown()!!.requireView() as RecyclerView).getChildAt(0)
        assertEquals("ул. Кирова, 12", item.findViewById<TextView>(R.id.departmentAddress)!!.text.toString())
        assertEquals("10:00–22:00", item.findViewById<TextView>(R.id.departmentWorkTime)!!.text.toString())

        item.findViewById<TextView>(R.id.departmentCall)!!.performClick()
        // nextStartedActivity returns the recorded intent and removes it, so it can be read only
        // once.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+7 351 000-00-21", dial.data.toString())
    }
}
