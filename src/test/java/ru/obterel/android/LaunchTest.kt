package ru.obterel.android

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.fragment.LaunchFragment

/** J1: the launch screen routes by the backend's settings and cart; J41: backend errors are shown. */
@RunWith(AppTestRunner::class)
class LaunchTest {
    private val backend get() = TestBackend.backend

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    @Before
    fun resetSettings() {
        backend.setSetting("isForceUpdate", false)
    }

    private val app get() = RuntimeEnvironment.getApplication() as ObterelApplication

    private fun markTutorialShown() = AppCache(app).markTutorialShown()

    private fun screenAfterLaunch(): String? {
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.screen is LaunchFragment })
        waitUntil { activity.screen !is LaunchFragment }
        return activity.screen?.tag
    }

    @Test
    fun firstStartOpensProgramsScreen() {
        assertEquals("programs", screenAfterLaunch())
    }

    @Test
    fun emptyCartWithoutCityOpensDeliveryFlowThenMainScreen() {
        markTutorialShown()
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.flowScreen is SelectAddressOnMapFragment })
        val map = activity.flowScreen!!.requireView()
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.backButton)!!.visibility)
        val types = map.findViewById<RadioGroup>(R.id.deliveryTypeGroup)!!
        assertTrue(waitUntil { types.childCount == 2 })
        (0 until types.childCount).map { types.getChildAt(it) as RadioButton }.first { it.text == "Самовывоз" }.performClick()
        assertTrue(waitUntil { map.findViewById<TextView>(R.id.deliveryTypeButton)!!.text == "Обтерель на Ленина" })
        map.findViewById<View>(R.id.addressButton)!!.performClick()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })
    }

    @Test
    fun cartWithItemsOpensDeliveryScreen() {
        markTutorialShown()
        postJson("cart/product", AppCache(app).userUuid, """{"productId": 101, "count": 2}""")
        assertEquals("delivery", screenAfterLaunch())
    }

    @Test
    fun forceUpdateAsksToExit() {
        backend.setSetting("isForceUpdate", true)
        launchApp()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.isNotEmpty())
    }

    @Test
    fun backendErrorDetailIsShown() {
        backend.failNext("cart", 3, 400, "Корзина недоступна")
        launchApp()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Корзина недоступна" })
    }
}
