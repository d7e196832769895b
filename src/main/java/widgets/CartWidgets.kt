/*
 * Small cart UI pieces that share no state. A span applies a typeface. A decoration draws a
 * 2-pixel line after every list child but the last. A swipe callback reports the adapter position
 * of a removed row. A title bar places a tappable action at its end.
 */
package widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import theme.ColorPalette

/** Draws its text in [typeface] (the default one when null). */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
    /**
     * Both measuring and drawing set the typeface, so the text's measured width matches how it is
     * drawn.
     */
    override fun updateDrawState(tp: TextPaint) = apply(tp)

    override fun updateMeasureState(tp: TextPaint) = apply(tp)

    private fun apply(paint: Paint) {
        // With a null typeface, the paint keeps whatever typeface it already had.
        typeface?.let { paint.typeface = it }
    }
}

/** A thin line between the cards of a horizontal list. */
class PaletteDividerDecoration(@Suppress("unused") private val palette: ColorPalette) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = 0xFFE0E0E0.toInt() }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Stopping at childCount - 1 skips the last child, so nothing is drawn with 0 or 1
        // children.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            // Each line is 2 pixels wide at the child's right edge and spans its full height. For
            // example, a child with right 300, top 10 and bottom 90 gets the rect 300..302 by
            // 10..90.
            c.drawRect(child.right.toFloat(), child.top.toFloat(), child.right + 2f, child.bottom.toFloat(), paint)
        }
    }
}

/** Swipe to either side takes a row away: [onItemSwiped] gets its position. */
abstract class SwipeCallback(@Suppress("unused") context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    abstract fun onItemSwiped(position: Int)

    /**
     * The drag directions are 0 and onMove refuses, so rows can only be swiped, never reordered.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = onItemSwiped(viewHolder.adapterPosition)
}

/** A screen title that goes back when tapped, with an action ("Очистить") at its end. */
class ActionToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val action = TextView(context).apply { setText(R.string.cart_clear); setPadding(24, 24, 24, 24) }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // The title has zero width and weight 1, so it fills the row and pushes the action to the
        // right end.
        addView(TextView(context).apply { setText(R.string.cart_title); textSize = 20f; setPadding(24, 24, 24, 24) },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(action)
    }

    fun setOnActionClickListener(listener: () -> Unit) = action.setOnClickListener { listener() }
}
