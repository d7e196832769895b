/*
 * Puts half the spacing on every side of each cell, so neighbours sit a full spacing apart. For
 * example, 16 px gives 8 px at the edges and 16 px gaps.
 */
package grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** [spacing] px around each cell of a grid. */
class GridSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}
