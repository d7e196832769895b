package components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A text field of the app's forms: reports each change and can be marked wrong. */
class FormInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    var isError: Boolean = false
        set(value) {
            field = value
            error = if (value) hint else null
        }

    fun setOnTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s, start, before, count)
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
