// Stands in for the phone-mask library's watchers (ru.tinkoff.decoro.watchers); see ../Decoro.kt.
package ru.tinkoff.decoro.watchers

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import ru.tinkoff.decoro.MaskImpl

/** Keeps a text field formatted by its mask while the user types. */
abstract class FormatWatcher : TextWatcher {
    abstract val mask: MaskImpl
    private var formatting = false

    fun installOn(textView: TextView) {
        textView.addTextChangedListener(this)
        if (textView.text.isNotEmpty()) textView.text = textView.text
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        mask.fill(s)
        val formatted = mask.toString()
        if (formatted != s.toString()) {
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
        }
    }
}

class MaskFormatWatcher(override val mask: MaskImpl) : FormatWatcher()
