package ru.obterel.android.view.component

import android.content.Context
import android.os.LocaleList
import android.text.Editable
import android.text.InputFilter
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.core.widget.doOnTextChanged as onEditTextChanged
import extensions.setVisible

/** A form's text field with its error line under it; [android.R.attr.hint] gives the hint. */
class FormInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val editText = EditText(context, attrs).apply { id = NO_ID }
    private val errorText = TextView(context).apply {
        setTextColor(0xFFD32F2F.toInt())
        setVisible(false)
    }


    init {
        orientation = VERTICAL
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorText)
    }


    var textError: CharSequence?
        get() = errorText.text
        set(value) {
            errorText.text = value
        }

    var isErrorEnabled: Boolean
        get() = errorText.visibility == VISIBLE
        set(value) = errorText.setVisible(value)

    var imeHintLocales: LocaleList?
        get() = editText.imeHintLocales
        set(value) {
            editText.imeHintLocales = value
        }

    fun setText(value: CharSequence) = editText.setText(value)

    fun setSelection(index: Int) = editText.setSelection(index)

    fun addFilter(filter: InputFilter) {
        editText.filters = editText.filters + filter
    }

    fun requestInputFocus() = editText.requestFocus()

    fun setUserInput(value: Boolean) {}

    fun doOnTextChanged(listener: (CharSequence?) -> Unit) {
        editText.onEditTextChanged { text, _, _, _ -> listener(text) }
    }

    fun setTextChangeListener(listener: (Editable?) -> Unit) {
        editText.doAfterTextChanged(listener)
    }
}
