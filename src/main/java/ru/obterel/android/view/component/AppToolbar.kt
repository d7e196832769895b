/*
 * Two layouts for screens and forms. AppToolbar places a stretching title beside an action that
 * stays hidden until a click listener is set. FormInput wraps an EditText and forwards the text,
 * hint, enabled state, input formatting and after-change callbacks to it, so callers never touch
 * the inner field.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.obterel.android.R

/**
 * The screens' toolbar: a title (a click on it goes back) and an action at the end, shown once it
 * has a listener; the action's text is the `android:contentDescription` of the toolbar.
 */
class AppToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val title = TextView(context)
    /**
     * Has an id so that it can be found in the layout.
     */
    val action = TextView(context).apply { id = R.id.toolbarAction }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 makes the title take all free width and pushes the action to
        // the end.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The View constructor reads contentDescription from the attributes, so only the XML value
        // becomes the action's text; setting it later does not change that text.
        action.text = contentDescription
        action.visibility = View.GONE
        addView(action)
    }

    fun setTitleText(text: CharSequence) {
        title.text = text
    }

    fun setOnActionClickListener(listener: (View) -> Unit) {
        action.visibility = View.VISIBLE
        action.setOnClickListener(listener)
    }
}

/** A labelled text field of a form: its text and hint as plain text, a format watcher, a change callback. */
class FormInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val editText = android.widget.EditText(context)

    init {
        orientation = VERTICAL
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var text: CharSequence?
        get() = editText.text
        set(value) = editText.setText(value)

    var hint: CharSequence?
        get() = editText.hint
        set(value) {
            editText.hint = value
        }

    /**
     * Keeps the inner field in step, so a disabled input also stops editing.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
    }

    /**
     * The watcher formats what is typed into the inner field.
     */
    fun setFormatWatcher(watcher: ru.tinkoff.decoro.watchers.FormatWatcher) = watcher.installOn(editText)

    fun doAfterTextChanged(action: (CharSequence?) -> Unit) {
        editText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only the after-change step is reported, with the text as edited.
            override fun afterTextChanged(s: android.text.Editable?) = action(s)
        })
    }
}
