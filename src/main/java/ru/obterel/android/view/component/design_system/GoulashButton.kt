package ru.obterel.android.view.component.design_system

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** The design system's button; it may show an icon after its text. */
class GoulashButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    fun setEndIconViewDrawable(drawable: Drawable?) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    /** How the start icon is tinted: [Default] keeps its own colours. */
    enum class IconTint { Default, TextColor }

    /** The icon before the text, a drawable resource; 0 for none. */
    var startIconDrawable: Int = 0
        set(value) {
            field = value
            setCompoundDrawablesRelativeWithIntrinsicBounds(value, 0, 0, 0)
        }

    var startIconTint: IconTint = IconTint.Default
        set(value) {
            field = value
            compoundDrawablesRelative[0]?.setTintList(if (value == IconTint.TextColor) textColors else null)
        }

    /** While loading, the button says so and takes no clicks. */
    fun setLoading(isLoading: Boolean) {
        isClickable = !isLoading
        alpha = if (isLoading) 0.5f else 1f
    }
}
