/*
 * Tests where the launch screen goes: the delivery flow when no city is known, the delivery screen
 * when the cart has items, an exit dialog when the backend forces an update, and a toast with the
 * backend's error message. The @Before resets the backend's force-update setting, so only the test
 * that turns it on sees the dialog.
 */
package ru.obterel.android

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.fragment.LaunchFragment

/** The launch screen routes by the backend's settings and cart; backend errors are shown. */
class LaunchTest : AppTest() {
    @Before
    fun resetSettings() {
        backend.setSetting("isForceUpdate", false)
    }

    @Test
    fun emptyCartWithoutCityOpensDeliveryFlowThenMainScreen() {
        cache.markTutorialShown()
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.flowScreen is SelectAddressOnMapFragment })
        val map = activity.flowScreen!!.requireView()
        // The back button is only made invisible, so it still takes up its place.
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.backButton)!!.visibility)
        map.choosePickup()
        map.findViewById<View>(R.id.addressButton)!!.performClick()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })
    }

    @Test
    fun cartWithItemsOpensDeliveryScreen() {
        cache.markTutorialShown()
        postJson("cart/product", token, """{"productId": 101, "count": 2}""")
        val activity = launchApp().get()
        // The launch fragment shows first. The following wait is not asserted, and the tag check
        // after it decides whether the delivery screen replaced it.
        assertTrue(waitUntil { activity.screen is LaunchFragment })
        waitUntil { activity.screen !is LaunchFragment }
        assertEquals("delivery", activity.screen?.tag)
    }

    @Test
    fun forceUpdateAsksToExit() {
        backend.setSetting("isForceUpdate", true)
        launchApp()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog must offer a labelled positive button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.isNotEmpty())
    }

    @Test
    fun backendErrorDetailIsShown() {
        // The cart requests fail with 400, and the toast shows the message text the backend sent
        // back with the failure.
        backend.failNext("cart", 3, 400, "Корзина недоступна")
        launchApp()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Корзина недоступна" })
    }
}
