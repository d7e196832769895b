package ru.obterel.android.view.component

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText

/** A dialog's title bar: a title and a subtitle under it. */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context).apply { textSize = 18f }
    private val subtitle = TextView(context)

    var subtitleText: String?
        get() = subtitle.text?.toString()
        set(value) {
            subtitle.text = value
        }

    init {
        orientation = VERTICAL
        addView(title)
        addView(subtitle)
    }

    fun setTitleText(text: String) {
        title.text = text
    }
}

/** A text field that reports each change of its text. */
class FeedbackInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun setOnTextChangedListener(listener: (CharSequence) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s ?: "")
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
