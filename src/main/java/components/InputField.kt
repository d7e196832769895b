/*
 * Provides a text field that reports its text to a lambda on every change and shows its hint as
 * the error message when marked wrong.
 */
package components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A form field whose hint names it: reports each change of its text and can be marked as wrong. */
class InputField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun showError(value: Boolean) {
        error = if (value) hint else null
    }

    fun onInputChanged(listener: (CharSequence?) -> Unit) {
        // Each call attaches another watcher; only the new text is passed on, not the position or
        // length of the change.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s)
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
