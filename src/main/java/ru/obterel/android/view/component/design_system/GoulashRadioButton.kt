/*
 * Styles a platform radio button once, at construction. It sets a selector as the button drawable,
 * optionally adds left and bottom padding, picks a font from a text-weight attribute, applies a
 * fixed text color state list and removes the background. The padding and the weight come from the
 * same GoulashComponentSettings attributes that GoulashCheckBox reads, so both controls are
 * configured the same way.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.res.ResourcesCompat

import androidx.appcompat.content.res.AppCompatResources

import ru.obterel.android.R

/**
 * attrs defaults to null, so the view can also be created in code.
 */
class GoulashRadioButton(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatRadioButton(context, attrs) {

    init {
        applyButtonDrawable()
        applyPadding(attrs)
        applyTextStyle(attrs)
        applyTextColor()
        clearBackground()
    }

    private fun applyPadding(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashComponentSettings, 0, 0)
        // When index 0 is true, left padding becomes spacing_12 and bottom padding becomes
        // spacing_8; top and right keep their values.
        val withLeftPadding = a.getBoolean(0, false)
        if (withLeftPadding) {
            setPadding(
                a.resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_12),
                paddingTop,
                paddingRight,
                a.resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_8)
            )
        }
        a.recycle()
    }

    private fun applyTextColor() {
        setTextColor(AppCompatResources.getColorStateList(context, R.color.goulash_lib_steel))
    }

    private fun applyTextStyle(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashComponentSettings, 0, 0)
        val textWeight = a.getInt(1, 0)
        // The stored integer is used as an ordinal into RadioTextWeight, so attribute values must
        // follow the enum order. The default 0 picks the first constant.
        val font = when (RadioTextWeight.values()[textWeight]) {
            RadioTextWeight.BOLD -> ResourcesCompat.getFont(context, R.font.rubik_medium)
            RadioTextWeight.REGULAR -> ResourcesCompat.getFont(context, R.font.rubik_regular)
        }
        typeface = font
        a.recycle()
    }

    private fun clearBackground() {
        // A null background removes the theme's default one, so nothing is drawn behind the button
        // and its text.
        background = null
    }

    private fun applyButtonDrawable() {
        setButtonDrawable(R.drawable.ic_radiobutton_selector)
    }
}
