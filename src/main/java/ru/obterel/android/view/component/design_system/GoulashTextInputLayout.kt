/*
 * Draws its own rounded outline over a TextInputLayout in place of the built-in box stroke. The
 * built-in stroke widths are set to zero. onSizeChanged computes the outline rect, and draw
 * strokes it after the normal drawing, in a colour chosen from enabled, focus and error state.
 * When the required_hint attribute is on, the hint gains a coloured " *" once a child is added.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import ru.obterel.android.R

class GoulashTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.lmStyle_TextInputLayout
) : TextInputLayout(context, attrs, defStyle) {

    companion object {
        /**
         * Taken from system display metrics, so dp values below scale by the device density, not
         * this view's context.
         */
        private val density = Resources.getSystem().displayMetrics.density
    }

    private var focusedColor: Int = ContextCompat.getColor(context, R.color.mark_color)

    private val defaultColor = ContextCompat.getColor(context, R.color.default_color)
    private val highlightColor = ContextCompat.getColor(context, R.color.susbtitle)
    private val requiredColor = ContextCompat.getColor(context, R.color.required)

    /**
     * Used as both the stroke width and the inset from each edge. At density 2 that is 2px, with a
     * 30px corner radius.
     */
    private val strokeInset = 1 * density
    private val cornerRadius = 15 * density

    private val boxRect = RectF()

    private val boxPaint: Paint

    private var requiredHintEnabled = false
    private var sizeMeasured = false
    private var hintDecorated = false

    private var strokeColor = -1

    init {
        // The stroke-only paint that draw uses for the outline.
        boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeInset
        }

        context.obtainStyledAttributes(attrs, R.styleable.GoulashTextInputLayout, 0, 0).apply {
            requiredHintEnabled = getBoolean(R.styleable.GoulashTextInputLayout_required_hint, false)
        }.recycle()


        // A focused_mark_color attribute overrides the colour; otherwise primary is used.
        context.obtainStyledAttributes(attrs, R.styleable.GoulashTextInputLayout, 0, 0).apply {
            focusedColor = getColor(
                R.styleable.GoulashTextInputLayout_focused_mark_color,
                ContextCompat.getColor(context, R.color.primary)
            )
        }.recycle()

        setDefaultHintTextColor(ContextCompat.getColorStateList(context, R.color.mark_color))

        // Zeroing both widths leaves the outline drawn in draw as the only visible border.
        boxStrokeWidthFocused = 0
        boxStrokeWidth = 0
        strokeColor = defaultColor

    }


    /**
     * Adds " *" coloured with requiredColor after a non-empty hint. hintDecorated keeps the marker
     * from being added again on later calls.
     */
    private fun applyRequiredHint(isNeedToShow: Boolean, currentHint: CharSequence?) {
        if (isNeedToShow && !currentHint.isNullOrEmpty() && !hintDecorated) {
            hintDecorated = true

            SpannableStringBuilder().apply {
                append(currentHint)
                val start = length
                append(" *")
                // The span covers just the appended " *"; the original hint keeps its own colour.
                setSpan(ForegroundColorSpan(requiredColor), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }.also {
                hint = SpannedString(it)
            }
        }
    }

    private fun getColorDependsOnState(): Int {
        // Disabled always draws the default colour; when enabled, an error gives requiredColor,
        // otherwise focus gives focusedColor.
        return when {
            isEnabled && editText?.isFocused == true && !isErrorEnabled -> focusedColor
            else -> {
                if (isEnabled && isErrorEnabled) {
                    requiredColor
                } else {
                    defaultColor
                }
            }
        }

    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)

        // Tried after every child is added, because the hint may only be non-empty once a child is
        // in place.
        applyRequiredHint(requiredHintEnabled, hint)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The colour is picked again on each draw, so focus, error and enabled changes show once
        // the view redraws.
        boxPaint.color = getColorDependsOnState()
        canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, boxPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // For example, with w = 400, no padding and a 2px inset, the box runs from x = 2 to x =
        // 398.
        val left = paddingLeft + strokeInset
        val top = paddingTop + strokeInset
        val right = w - paddingRight - strokeInset
        // The bottom follows the edit text's measured height, when there is one, rather than the
        // full layout height.
        val bottom = (editText?.measuredHeight ?: (h - paddingBottom)) - strokeInset


        boxRect.set(left, top, right, bottom)

        sizeMeasured = true
    }

}
