/*
 * Opens the first story from home's strip, finds the story page on screen through
 * PageFragmentLocator, and sends it a synthetic tap, tracking progress by the banner image's
 * content description.
 */
package ru.obterel.android

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.view.fragment.banners.BannerPagerFragment
import ru.obterel.android.view.fragment.banners.PageFragmentLocator

/** The stories of the backend's banners open at the first one; a tap on the right half shows the next story. */
class StoriesTest : AppTest() {
    @Test
    fun storiesShowTitleAndTapMovesOn() {
        // waitUntil moves the clock 50 ms a step, faster than real time: the device's animator duration
        // scale keeps each story's 10-second timer from running out while the images come over the network.
        val activity = launchShell()
        val strip = { activity.home?.view?.findViewById<RecyclerView>(R.id.rvStories) }
        assertTrue(waitUntil { (strip()?.childCount ?: 0) > 0 })
        ValueAnimator.setDurationScale(1000f)
        // The home screen's first story.
        strip()!!.getChildAt(0).performClick()

        // Re-run on every poll: it finds the fragment of the current ViewPager2 page and its
        // image, and gives null while the pager screen or page is missing.
        fun image(): ImageView? = (activity.screen as? BannerPagerFragment)?.let { pager ->
            PageFragmentLocator.find(pager.requireView().findViewById<ViewPager2>(R.id.viewPager)!!, pager.childFragmentManager)
                ?.view?.findViewById(R.id.bannerImage)
        }
        assertTrue(waitUntil { image()?.contentDescription == "Маргарита за полцены" })

        val view = image()!!
        // Three quarters of the display's width, inside the right half: on a screen 320 px wide, x
        // would be 240.
        val x = view.resources.displayMetrics.widthPixels * 0.75f
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, make one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100f, 0))
        assertTrue(waitUntil { image()?.contentDescription == "Только до воскресенья" })
    }
}
