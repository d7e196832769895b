package ru.obterel.android

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import ru.obterel.android.view.fragment.LaunchFragment
import ru.obterel.android.view.fragment.banners.BannerPagerFragment
import ru.obterel.android.view.fragment.banners.PageFragmentLocator

/** J7: the stories of the backend's banners open at the first one; a tap on the right half shows the next story. */
@RunWith(AppTestRunner::class)
class StoriesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    @Test
    fun storiesShowTitleAndTapMovesOn() {
        val activity = launchApp().get()
        waitUntil { activity.screen != null && activity.screen !is LaunchFragment }
        val banners = JsonParser.parseString(java.net.URL(TestBackend.backend.baseUrl() + "info/banners").readText())
            .asJsonObject.getAsJsonArray("banners").map { it.asJsonObject.get("id").asInt }.toIntArray()
        activity.router.navigateTo(NavigationScreens.stories(banners[0], banners))

        fun image(): ImageView? = (activity.screen as? BannerPagerFragment)?.let { pager ->
            PageFragmentLocator.find(pager.requireView().findViewById<ViewPager2>(R.id.viewPager)!!, pager.childFragmentManager)
                ?.view?.findViewById(R.id.bannerImage)
        }
        // The title, and the story's image as Glide loaded it from the backend.
        assertTrue(waitUntil { image()?.let { it.contentDescription == "Маргарита за полцены" && it.drawable != null } == true })

        val view = image()!!
        val x = view.resources.displayMetrics.widthPixels * 0.75f
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100f, 0))
        assertTrue(waitUntil { image()?.contentDescription == "Только до воскресенья" })
    }
}
