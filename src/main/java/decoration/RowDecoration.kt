/*
 * Adds vertical space above chosen rows of a list, with the gap size taken from RowDecoration.
 */
package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The space above a row of a vertical list. */
class RowDecoration(context: Context) {
    /**
     * 8 dp converted to pixels and truncated: at density 2.625 it is 21 px.
     */
    val spacing: Int = (8 * context.resources.displayMetrics.density).toInt()
}

/** Puts [row]'s space above the rows whose position passes [predicate]. */
class SpacingDecoration(private val predicate: (Int) -> Boolean, private val row: RowDecoration) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (predicate(parent.getChildAdapterPosition(view))) outRect.top = row.spacing
    }
}
