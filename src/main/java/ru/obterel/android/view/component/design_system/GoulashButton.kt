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
}
