/*
 * Builds the banner pager. The adapter makes one BannerFragment for each page id. The locator
 * finds the fragment currently shown by looking up the tag FragmentStateAdapter gives it. The two
 * transformers rotate pages around their outer edge, with the sign flipped for right-to-left
 * layouts.
 */
package ru.obterel.android.view.fragment.banners

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

/** One BannerFragment a promo page. */
class BannersAdapter(fragment: Fragment, private val pageIds: IntArray) : FragmentStateAdapter(fragment) {
    /**
     * An empty id array gives an empty pager.
     */
    override fun getItemCount() = pageIds.size

    /**
     * The adapter does not override getItemId, so item ids are positions. The locator's "f" + id
     * tag therefore becomes "f" + position.
     */
    override fun createFragment(position: Int): Fragment = BannerFragment.newInstance(pageIds[position])
}

/** The fragment a FragmentStateAdapter shows at the pager's current item (its tag is "f" + item id). */
object PageFragmentLocator {
    /**
     * Returns null when the pager has no adapter, or when no fragment with that tag is in the
     * manager yet, for example before the first page is created.
     */
    fun find(viewPager: ViewPager2, fragmentManager: FragmentManager): Fragment? =
        viewPager.adapter?.let { fragmentManager.findFragmentByTag("f" + it.getItemId(viewPager.currentItem)) }
}

/** Pages turn like a cube's faces, left to right. */
class LtrPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) = turn(page, position, 1f)
}

/** As [LtrPageTransformer], mirrored for right-to-left layouts. */
class RtlPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) = turn(page, position, -1f)
}

private fun turn(page: View, position: Float, direction: Float) {
    // The pivot is the edge next to the centred page. With direction 1, position -0.5 puts the
    // pivot at the right edge (page.width) and position 0.5 puts it at the left edge (0).
    // Direction -1 swaps the two.
    page.pivotX = if (position * direction < 0) page.width.toFloat() else 0f
    // The vertical pivot stays at mid-height, so the rotation is about a vertical axis through the
    // page's middle.
    page.pivotY = page.height / 2f
    // The angle grows linearly up to 45 degrees. Position 0.5 with direction 1 gives 22.5, and
    // with direction -1 gives -22.5. Pages further than one page away (|position| > 1) are reset
    // to 0.
    page.rotationY = if (position in -1f..1f) 45f * position * direction else 0f
}
