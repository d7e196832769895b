/*
 * Drives MainActivity under Robolectric to check the shell's burger drawer and how launch intents
 * are dispatched to screens. Each test starts the activity through launchShell or through start,
 * which builds it from a given Intent. It then polls with waitUntil until the asynchronous screens
 * settle. Deep-link extras arrive as strings and are read back as ints from HomeFragment's
 * arguments. The payment return link is dispatched by its success query parameter, so success=1
 * and success=0 end on different screens.
 */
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
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.view.fragment.HomeFragment
import ru.obterel.android.view.fragment.LaunchFragment

/** The main shell's burger drawer; deep links reach the shell's dispatch. */
class MainShellTest : AppTest() {
    /** The id [HomeFragment] was opened with under [key] ("CATEGORY_ID", "PRODUCT_ID"). */
    private fun HomeFragment.homeArg(key: String) = arguments?.getInt("pro.arora.mobile.sushishefCATALOG.$key")

    /**
     * setup() takes the activity through create, start, resume and visible, so the intent's
     * dispatch has already begun when the controller returns.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun drawerShowsGuestLoginAndBackendMenu() {
        // launchShell gives the running shell without a signed-in user, which is why the login
        // block is expected below.
        val activity = launchShell()
        // The home screen's address icon asks the shell for its drawer.
        val root = activity.openDrawer()
        val items = root.findViewById<RecyclerView>(R.id.rvNavItems)!!
        // The default entry, then the backend's three.
        assertTrue(waitUntil { items.childCount == 4 })
        // The drawer slides in as frames are drawn.
        val drawer = root.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        // A 1×1 bitmap is enough, because drawing the decor view is only what moves the drawer's
        // slide on and the pixels are never read.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        assertTrue(waitUntil { activity.window.decorView.draw(frame); drawer.isDrawerOpen(GravityCompat.START) })
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.loginBlock)!!.visibility)
        // Every row is a TextView, so the cast holds, and the titles come in adapter order with
        // the default entry first.
        val titles = (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Политика конфиденциальности", "Рестораны", "Условия доставки", "Вакансии"), titles)
        // Only the prefix is checked, so the test does not depend on the build's version name.
        assertTrue(root.findViewById<TextView>(R.id.tvCompanyAppVersion)!!.text.startsWith("Версия"))
    }

    @Test
    fun categoryAndProductDeepLinksOpenTheirScreens() {
        // The category id is sent as the string "3" and must reach the home fragment's arguments
        // as the int 3.
        val category = start(Intent().putExtra("action", "category").putExtra("category_id", "3"))
        assertTrue(waitUntil { category.get().home != null })
        assertEquals(3, category.get().home!!.homeArg("CATEGORY_ID"))
        // The first shell is torn down before the second is built, so only one activity dispatches
        // its intent at a time.
        category.pause().stop().destroy()

        val product = start(Intent().putExtra("action", "product").putExtra("category_id", "3").putExtra("product_id", "201"))
        assertTrue(waitUntil { product.get().home != null })
        assertEquals(201, product.get().home!!.homeArg("PRODUCT_ID"))
    }

    @Test
    fun successful3dsResultOpensTheOrder() {
        val paid = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/api/cart/payment3dsresult?success=1")))
        // The success=1 return link carries no order id, and the shell is expected to open the
        // order screen tagged with Int.MIN_VALUE.
        assertTrue(waitUntil { paid.get().screen?.tag == "order:${Int.MIN_VALUE}" })
        paid.pause().stop().destroy()

        // The launch screen moves on after its logo's delay, timed here on the device's clock, which idle() keeps still.
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        // The handler is reset in finally, so a failed assertion never leaves RxJava's computation
        // work on the main thread for later tests.
        try {
            val failed = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/api/cart/payment3dsresult?success=0")))
            // idle() runs only the tasks due now without moving the clock. The launch screen's
            // delayed step therefore never fires, and LaunchFragment stays current.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(failed.get().screen is LaunchFragment)
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}
