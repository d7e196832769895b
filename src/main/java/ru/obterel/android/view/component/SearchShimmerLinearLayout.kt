/*
 * A vertical LinearLayout that fills itself at construction with shimmer placeholders. Rows
 * alternate between list and grid layouts, and the count comes from the screen height. On narrow
 * screens each row is shrunk to a compact fixed height.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get

import metrics.RowUtils

import ru.obterel.android.R

import ui.ViewUtils

class SearchShimmerLinearLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    private val itemHeight = 80
    init {
        setupLayout()
    }

    /**
     * The inclusive range 0..n adds n + 1 items. Example: if fitCount returns 800, then n = 800 /
     * 80 + 1 = 11, which gives 12 items.
     */
    private fun addItems(width:Int,heightDisplay: Int) {
        (0..(RowUtils.fitCount(heightDisplay) / itemHeight + 1)).forEach { item ->
            addView(createItem(item, width))
        }
    }

    /**
     * Even indices take the list layout and odd ones the grid layout, so index 0 is a list row.
     */
    private fun getItemLayout(index: Int) =
        if (index % 2 == 0) R.layout.search_shimmer_list_item
        else R.layout.search_shimmer_grid_item

    private fun createItem(index:Int, width:Int): View {
        val itemLayout = ConstraintLayout(context)
        itemLayout.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        inflate(itemLayout.context, getItemLayout(index), itemLayout)
        // Narrow screens get a compact item
        if (width <= 320) {
            // Assumes the inflated layout's first child is a ConstraintLayout; otherwise this cast
            // throws.
            val content = itemLayout[0] as ConstraintLayout
            ViewUtils.resetView(content[0])
            // Replaces the content's params with full width and a fixed height of 60dp.
            content.layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(60).toInt()
            )
        }
        return itemLayout
    }

    private fun setupLayout() {
        orientation = VERTICAL
        // Width is in raw pixels from the system display, and it is compared to 320 in createItem.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels

        addItems(width,height)
    }

}
