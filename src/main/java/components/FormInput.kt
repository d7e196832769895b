/*
 * Provides the form and map widgets: text fields that pass edits to a lambda and show errors
 * through their hint, a checkable address chip with two text sizes, a button that stops taking
 * clicks while busy, and a map bubble that switches between empty, loading, error and info states.
 * Each widget keeps its own state.
 */
package components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A text field of the app's forms: reports each change and can be marked wrong. */
class FormInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    /**
     * Setting true shows the field's hint as its error text, so the hint must name the field;
     * false clears the error.
     */
    var isError: Boolean = false
        set(value) {
            field = value
            error = if (value) hint else null
        }

    fun setOnTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) {
        // Each call adds one more watcher; earlier listeners stay attached and all of them fire.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s, start, before, count)
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}

/** A saved address as a chip above the map. */
class AddressChip(context: Context) : com.google.android.material.chip.Chip(context) {
    enum class Size { S, M }

    /**
     * The setter runs only on assignment, so the chip keeps its theme's text size until size is
     * set; S gives 12 sp and M gives 14 sp.
     */
    var size: Size = Size.M
        set(value) {
            field = value
            textSize = if (value == Size.S) 12f else 14f
        }

    init {
        isCheckable = true
    }
}

/** A button that shows it is busy: disabled while loading. */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.AppCompatButton(context, attrs) {
    /**
     * While value is true the button takes no clicks; passing false makes it clickable again.
     */
    fun setLoading(value: Boolean) {
        isClickable = !value
    }
}

/** The bubble over the map's pin: the delivery time and terms, a loader or an error. */
class DeliveryBubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.LinearLayout(context, attrs) {
    private val title = android.widget.TextView(context)
    private val subtitle = android.widget.TextView(context)
    private val loader = android.widget.ProgressBar(context)

    init {
        orientation = VERTICAL
        addView(loader)
        addView(title)
        addView(subtitle)
        // Starts empty with the loader hidden.
        reset()
    }

    fun reset() {
        title.text = ""
        subtitle.text = ""
        loader.visibility = GONE
    }

    fun showLoader() {
        // Every state starts from reset, so text left over from an earlier state never shows under
        // the loader.
        reset()
        loader.visibility = VISIBLE
    }

    fun showError(message: String) {
        reset()
        title.text = message
    }

    fun setInfo(time: String, text: String) {
        reset()
        title.text = time
        subtitle.text = text
    }
}
