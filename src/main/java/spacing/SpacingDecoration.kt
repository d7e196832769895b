/*
 * Gives list items horizontal offsets only. Neighbours each contribute half of spacing, and the
 * outer ends of the first and last items get edge. Top and bottom are never set.
 */
package spacing

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** [spacing] px between the items of a list, and [edge] px before the first and after the last. */
class SpacingDecoration(private val spacing: Int, private val edge: Int = 0) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // RecyclerView.NO_POSITION (-1) comes back for a view being removed. That view then
        // matches neither the first nor the last check.
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // With spacing 16 and edge 8 over three items, the offsets are 8|8, 8|8 and 8|8
        // (left|right). Two neighbours are 8 + 8 = 16 px apart. For a single item, position 0 is
        // also last, so both of its sides get edge.
        outRect.left = if (position == 0) edge else spacing / 2
        outRect.right = if (position == last) edge else spacing / 2
    }
}
