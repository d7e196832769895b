/*
 * Styles a platform check box once, at construction. It sets a selector as the box drawable and a
 * color resource as the background, and applies a fixed text color state list. It then reads two
 * values from the GoulashComponentSettings attributes: an optional left and bottom padding, and a
 * text weight that picks one of two fonts. Nothing is read again later.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import androidx.appcompat.content.res.AppCompatResources

import ru.obterel.android.R

class GoulashCheckBox : AppCompatCheckBox {

    /**
     * The only constructor takes an attribute set, so the view is built from XML or with
     * attributes passed explicitly.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyDefaultStyle()
        applyTextColor()
        applyPadding(attrs)
        applyTextStyle(attrs)
    }

    private fun applyPadding(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashComponentSettings, 0, 0)
        // Index 0 of the styleable array is the padding flag. When it is true, left padding
        // becomes spacing_12 and bottom padding becomes spacing_8, while top and right keep their
        // current values.
        val withLeftPadding = a.getBoolean(0, false)
        if (withLeftPadding) {
            setPadding(
                a.resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_12),
                paddingTop,
                paddingRight,
                a.resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_8))
        }
        // The typed array is recycled only after every value, including the resources used above,
        // has been read.
        a.recycle()
    }

    private fun applyTextColor() {
        setTextColor(AppCompatResources.getColorStateList(context, R.color.goulash_lib_steel))
    }

    private fun applyTextStyle(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashComponentSettings, 0, 0)
        val textWeight = a.getInt(1, 0)
        // The integer attribute is used directly as an ordinal into CheckBoxTextWeight, so
        // attribute values must follow the enum's declaration order. The default 0 selects the
        // first constant.
        val font = when (CheckBoxTextWeight.values()[textWeight]) {
            CheckBoxTextWeight.BOLD -> ResourcesCompat.getFont(context, R.font.rubik_medium)
            CheckBoxTextWeight.REGULAR -> ResourcesCompat.getFont(context, R.font.rubik_regular)
        }
        typeface = font
        a.recycle()
    }

    private fun applyDefaultStyle() {
        setButtonDrawable(R.drawable.ic_checkbox_selector)
        background = ContextCompat.getDrawable(
            context,
            R.color.goulash_lib_ripple)
    }
}
