/*
 * A promo-code entry view. At first only a hint shows; tapping it reveals the input and label and
 * opens the soft keyboard. Every edit toggles the clear and apply buttons and resets the
 * background to the neutral tint. Apply passes the current text to ApplyPromoListener. Callers can
 * call updateBackground(false) to show the error tint, and the next edit clears it.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.graphics.ColorFilter
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import ru.obterel.android.databinding.PromoInputBinding

import ru.obterel.android.R

class PromoInput @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int = 0
): LinearLayout(context, attributeSet, defStyleAttr) {

    interface ApplyPromoListener {
        /**
         * The code is passed exactly as typed, without trimming.
         */
        fun onApplyPromo(promoCode:String)
    }

    private var applyPromoListener:ApplyPromoListener? = null
    private var binding: PromoInputBinding? = null

    init {
        val layoutInflater = LayoutInflater.from(context)
        binding = PromoInputBinding.inflate(layoutInflater, this, true)
        setupListeners()
    }

    private fun setupListeners() {
        binding?.startPromoHint?.setOnClickListener{ onStartPromoClick() }
        binding?.promoET?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // After any edit, empty text hides the clear button and disables apply. This keeps
                // apply from sending an empty code once the user has typed.
                val isTextNotEmpty = s.toString().isNotEmpty()
                binding!!.clearTextBtn.visibility = if (isTextNotEmpty) View.VISIBLE else View.GONE
                binding!!.applyBtn.isEnabled = isTextNotEmpty

                // Any edit clears an error tint set through updateBackground(false).
                updateBackground(true)
            }
        })

        binding?.clearTextBtn?.setOnClickListener { onClearClick() }
        binding?.applyBtn?.setOnClickListener { onApplyClick() }
    }

    private fun getTintFilter(color:Int): ColorFilter? {
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the background
        // keeps its shape.
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            color,
            BlendModeCompat.SRC_ATOP
        )
    }

    fun updateBackground(isSuccess:Boolean) {
        val background = ContextCompat.getDrawable(context, R.drawable.promo_input_background)
        if (isSuccess) {
            background?.colorFilter = getTintFilter(
                ResourcesCompat.getColor(resources, R.color.neutral_450, null)
            )
        } else {
            background?.colorFilter = getTintFilter(
                ResourcesCompat.getColor(resources, R.color.rose_50, null)
            )
        }
        binding?.inputContainer?.background = background
    }

    private fun onStartPromoClick() {
        binding!!.startPromoHint.visibility = View.GONE
        binding!!.promoTIL.visibility = View.VISIBLE
        binding!!.label.visibility = View.VISIBLE

        showKeyboard(binding!!.promoET)
    }

    private fun onClearClick() {
        // Setting empty text triggers afterTextChanged, which hides this button and disables
        // apply.
        binding!!.promoET.setText("")
    }

    private fun onApplyClick() {
        // Does nothing when no listener has been set.
        applyPromoListener?.let { it.onApplyPromo(binding!!.promoET.text.toString()) }
    }

    private fun showKeyboard(et:EditText) {
        et.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, 0)
    }

    fun setOnApplyPromoClickListener(listener: ApplyPromoListener) {
        applyPromoListener = listener
    }
}
