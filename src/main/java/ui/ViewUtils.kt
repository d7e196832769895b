/*
 * Converts dp to pixels using the system display density, toggles view visibility, and scrolls
 * lists so a position sits centred or at the top.
 */
package ui

import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object ViewUtils {
    /**
     * Uses the system density, not a context's. 16 dp at density 2.0 gives 32f.
     */
    fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * toInt truncates. 3 dp at density 1.5 gives 4.5, which becomes 4.
     */
    fun dp(dp: Int): Int = dpToPx(dp).toInt()

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    /** Takes the view out of the layout (a compact row drops it). */
    fun resetView(view: View) = hide(view)

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Brings [position] to the middle of a horizontal list; [direction] (-1 or 1) is the side the
     * list moved to, whose neighbour is made visible first.
     */
    fun scrollToPositionCentered(recyclerView: RecyclerView, position: Int, direction: Int) {
        // A list without an adapter is left alone.
        val count = recyclerView.adapter?.itemCount ?: return
        // Positions outside 0..count-1 are ignored, so an empty list never scrolls.
        if (position !in 0 until count) return
        // First jumps to the neighbour on the side given by direction, clamped to the list bounds.
        // For example, position 5 with direction 1 goes to 4, and position 0 with direction 1 goes
        // to 0.
        recyclerView.scrollToPosition((position - direction).coerceIn(0, count - 1))
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // findViewByPosition returns null when the item is not laid out. Its width then counts as
        // 0, and the item's left edge lands at mid-list.
        val itemWidth = layoutManager.findViewByPosition(position)?.width ?: 0
        // A list 1080 px wide with a 300 px item gets an offset of (1080 - 300) / 2 = 390. This
        // centres the item.
        layoutManager.scrollToPositionWithOffset(position, (recyclerView.width - itemWidth) / 2)
    }

    /** Puts [position] at the top of the list. */
    fun scrollToPositionTop(recyclerView: RecyclerView, position: Int) {
        val layoutManager = recyclerView.layoutManager
        // Layout managers other than LinearLayoutManager only get a plain scrollToPosition. That
        // makes the item visible but not necessarily at the top.
        if (layoutManager is LinearLayoutManager) layoutManager.scrollToPositionWithOffset(position, 0)
        else recyclerView.scrollToPosition(position)
    }
}
