/*
 * A horizontal, non-reversed linear layout manager that sizes both the list and its items from the
 * available width. The list height is forced to an exact value of width times itemWidthScale plus
 * a density-scaled padding, and every item is given itemWidthScale of the list width and the full
 * list height.
 */
package ru.obterel.android.view.adapter.catalog

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CatalogHorizontalLayoutManager(
    private val context: Context,
    private val itemWidthScale: Float,
) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {

    /**
     * With width 1000 px, itemWidthScale 0.4 and density 2, the height becomes 1000*0.4 + 110*2 =
     * 620 px. A width of 320 or less uses padding 130 instead of 110. The incoming heightSpec is
     * ignored.
     */
    override fun setMeasuredDimension(childrenBounds: Rect?, widthSpec: Int, heightSpec: Int) {
        val size = View.MeasureSpec.getSize(widthSpec)
        val isSmallDevice = size <= 320

        val padding = if (isSmallDevice) 130 else 110
        val newHeightSpec =
            View.MeasureSpec.makeMeasureSpec(
                (size * itemWidthScale + (padding * context.resources.displayMetrics.density)).toInt(),
                View.MeasureSpec.EXACTLY,
            )
        super.setMeasuredDimension(childrenBounds, widthSpec, newHeightSpec)
    }

    // Each item takes a share of the list width and fills its height
    override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
        // The params are rewritten in place on every check, before super validates them, so item
        // sizes follow the current list width.
        lp?.width = (width * itemWidthScale).toInt()
        lp?.height = RecyclerView.LayoutParams.MATCH_PARENT
        return super.checkLayoutParams(lp)
    }
}
