package ru.obterel.android.view.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup

/** A row of radio buttons drawn as segments: the checked one gets the tint and the checked text colour. */
class SegmentedRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {

    fun setCheckedBackgroundTintColor(color: Int) {
        val tint = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(color, 0))
        buttons().forEach { it.backgroundTintList = tint }
    }

    fun setTextColors(uncheckedColor: Int, checkedColor: Int) {
        val colors = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(checkedColor, uncheckedColor))
        buttons().forEach { it.setTextColor(colors) }
    }

    /** Redraws the segments after buttons were added or checked. */
    fun updateBackground() {
        buttons().forEach { it.refreshDrawableState() }
        invalidate()
    }

    private fun buttons() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<RadioButton>()
}
