/*
 * Small view helpers for the bonus card screen: a palette background, a span that swaps the
 * typeface of its text, a list decoration that adds gaps, and the adapter for the level list.
 */
package ru.obterel.android.view

import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import theme.ColorPalette

/** Colours the bonus card with the palette's primary colour. */
fun View.applyPalette(palette: ColorPalette) {
    setBackgroundColor(palette.getColor(R.color.primary))
}

/** Draws its text in [typeface]; a null typeface leaves the text as it is. */
class TypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
    /**
     * Drawing reuses the measuring step, so the text is drawn in the same typeface it was measured
     * in.
     */
    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)

    override fun updateMeasureState(paint: TextPaint) {
        typeface?.let { paint.typeface = it }
    }
}

/** [spacing] px below each item of a vertical list but the last. */
class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For example, with 3 items, positions 0 and 1 get the gap and position 2 does not; with
        // no adapter the count is 0, so no item gets it.
        if (parent.getChildAdapterPosition(view) < (parent.adapter?.itemCount ?: 0) - 1) outRect.bottom = spacing
    }
}

/** The bonus card's level list; nothing gives it levels, so it stays empty. */
class BonusLevelAdapter(private val palette: ColorPalette) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun getItemCount() = 0
}
