/*
 * A vertical LinearLayout that fills itself with placeholder rows inflated from sbp_payment_item
 * when it is constructed. The row count comes from the screen height, not from the view's own
 * size.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import metrics.HeightUtils

import ru.obterel.android.R

class SbpPaymentShimmerLinearLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    private val itemHeight = 72
    init {
        setupLayout()
    }

    // Enough placeholder rows to cover the whole screen height
    private fun addPlaceholders(heightDisplay: Int) {
        // (1..n).last() equals n. Example: if fitCount returns 720, then 720 / 72 + 1 = 11 rows
        // are added.
        repeat((1..(HeightUtils.fitCount(heightDisplay) / itemHeight + 1)).last()) {
            addView(getView())
        }
    }

    private fun setupLayout() {
        orientation = VERTICAL
        // Uses the system display height, so the rows do not follow this view's bounds.
        val height = Resources.getSystem().displayMetrics.heightPixels

        addPlaceholders(height)
    }

    private fun getView(): ConstraintLayout {
        val itemLayout = ConstraintLayout(context)
        itemLayout.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        inflate(itemLayout.context, R.layout.sbp_payment_item, itemLayout)
        return itemLayout
    }

}
