/*
 * Draws one-pixel vertical lines between items: getItemOffsets opens the gap and onDraw paints it.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A one-pixel line of [color] between the items of a horizontal list. */
class ColorDividerItemDecoration(color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every item except adapter position 0 gets a 1 px gap on its left.
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = 1
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Loops over visible children, not adapter positions, so the first visible child gets no
        // line.
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            c.drawRect(child.left - 1f, child.top.toFloat(), child.left.toFloat(), child.bottom.toFloat(), paint)
        }
    }
}
