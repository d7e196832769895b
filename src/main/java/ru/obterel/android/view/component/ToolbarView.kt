package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A screen's title bar: its title; a click on the bar is the screen's way back. */
class ToolbarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context).also { addView(it) }

    fun setTitleText(text: CharSequence) {
        title.text = text
    }
}
