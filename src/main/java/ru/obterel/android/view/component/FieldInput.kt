/*
 * An EditText for forms: its error mark names the field by its hint, and a simpler listener gets
 * the text on every change.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A form field that reports each change of its text and can be marked as the one to fix. */
class FieldInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    /** Marks the field ([active]) as missing, or clears the mark. */
    fun setActive(active: Boolean) {
        // The error message is the hint, or an empty text when there is no hint; null clears the
        // mark.
        error = if (active) hint ?: "" else null
    }

    fun setOnTextChanged(listener: (CharSequence) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires during each change, and a null text is passed on as empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s ?: "")
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
