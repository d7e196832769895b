package ru.obterel.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import delivery.DeliveryAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.fragment.HomeFragment
import ru.obterel.android.view.fragment.LaunchFragment

/** J3: the main shell's burger drawer; J2: deep links reach the shell's dispatch. */
@RunWith(AppTestRunner::class)
class MainShellTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as ObterelApplication

    /** The screen the shell's own navigation shows in the drawer's content. */
    private val MainActivity.content: Fragment?
        get() = (screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer)

    /** The id [HomeFragment] was opened with under [key] ("CATEGORY_ID", "PRODUCT_ID"). */
    private fun Fragment.homeArg(key: String) = arguments?.getInt("pro.arora.mobile.sushishefCATALOG.$key")

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun drawerShowsGuestLoginAndBackendMenu() {
        TestBackend.backend.clearCarts()
        AppCache(app).markTutorialShown()
        AppCache(app).setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург"))
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.screen is MainTabsFragment && activity.content is HomeFragment })
        val shell = activity.screen as MainTabsFragment
        // The home screen's address icon asks the shell for its drawer.
        assertTrue(waitUntil { activity.content?.view?.findViewById<View>(R.id.checkAddress)?.isShown == true })
        activity.content!!.requireView().findViewById<View>(R.id.checkAddress)!!.performClick()
        val root = shell.requireView()
        val items = root.findViewById<RecyclerView>(R.id.rvNavItems)!!
        // The default entry, then the backend's three.
        assertTrue(waitUntil { items.childCount == 4 })
        // The drawer slides in as frames are drawn.
        val drawer = root.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        assertTrue(waitUntil { activity.window.decorView.draw(frame); drawer.isDrawerOpen(GravityCompat.START) })
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.loginBlock)!!.visibility)
        val titles = (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Политика конфиденциальности", "Рестораны", "Условия доставки", "Вакансии"), titles)
        assertTrue(root.findViewById<TextView>(R.id.tvCompanyAppVersion)!!.text.startsWith("Версия"))
        items.getChildAt(1).performClick()
        assertTrue(waitUntil { activity.screen?.tag == "departments" })
    }

    @Test
    fun categoryAndProductDeepLinksOpenTheirScreens() {
        val category = start(Intent().putExtra("action", "category").putExtra("category_id", "3"))
        assertTrue(waitUntil { category.get().content is HomeFragment })
        assertEquals(3, category.get().content!!.homeArg("CATEGORY_ID"))
        category.pause().stop().destroy()

        val product = start(Intent().putExtra("action", "product").putExtra("category_id", "3").putExtra("product_id", "201"))
        assertTrue(waitUntil { product.get().content is HomeFragment })
        assertEquals(201, product.get().content!!.homeArg("PRODUCT_ID"))
    }

    @Test
    fun successful3dsResultOpensTheOrder() {
        val paid = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/api/cart/payment3dsresult?success=1")))
        assertTrue(waitUntil { paid.get().screen?.tag == "order:${Int.MIN_VALUE}" })
        paid.pause().stop().destroy()

        val failed = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/api/cart/payment3dsresult?success=0")))
        // The launch screen moves on after its logo's real-time delay: checked once its transaction has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failed.get().screen is LaunchFragment)
    }
}
