/*
 * Starts the app with empty carts, waits for the bonus program screen to fill in, checks its three
 * rules and texts, then taps the toolbar to reach the main tabs. A second launch after destroying
 * the first activity goes to the launch screen and the map address flow, so the rules show on the
 * first start only.
 */
package ru.obterel.android

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.fragment.BonusProgramFragment
import ru.obterel.android.view.fragment.LaunchFragment

/** The first start shows the bonus program's rules; continuing ends the tutorial. */
class BonusProgramTest : AppTest() {
    @Test
    fun firstStartShowsRulesAndContinueEndsTutorial() {
        backend.clearCarts()
        val first = launchApp()
        val activity = first.get()
        assertTrue(waitUntil { (activity.screen as? BonusProgramFragment)?.view?.findViewById<TextView>(R.id.description)?.text?.isNotEmpty() == true })
        val view = activity.screen!!.requireView()
        val rules = view.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(waitUntil { rules.childCount == 3 })
        assertEquals("1 бонус = 1 рубль", (rules.getChildAt(0) as TextView).text.toString())
        assertEquals("Подробнее о бонусной карте", view.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("90 дней, чтобы потратить бонусы", view.findViewById<TextView>(R.id.title).text.toString())

        view.findViewById<TextView>(R.id.toolbar).performClick()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })

        // The first activity is torn down fully before a fresh launch, so the next start reads
        // only what the tutorial's end left behind.
        first.pause().stop().destroy()
        val next = launchApp().get()
        assertTrue(waitUntil { next.screen is LaunchFragment })
        assertTrue(waitUntil { next.flowScreen is SelectAddressOnMapFragment })
    }
}
