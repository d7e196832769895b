/*
 * A horizontal, centered row that holds a text and an optional icon and implements Checkable by
 * keeping its own flag. Every change goes through setMChecked, which pushes the flag into both
 * child views, and is followed by refreshDrawableState. That call makes onCreateDrawableState add
 * state_checked, so the background selector and the tint list react. A click only ever checks the
 * view; unchecking has to come from setChecked or toggle in code.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Checkable

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import ru.obterel.android.databinding.GoulashCheckableBinding

import ru.obterel.android.R

class GoulashCheckableView(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs), Checkable {
    /**
     * Inflates the row's children directly into this layout, so the text and icon views are its
     * own children.
     */
    private val binding = GoulashCheckableBinding.inflate(LayoutInflater.from(context), this)
    private var checked: Boolean = false
    private val checkedState = intArrayOf(android.R.attr.state_checked)

    var text: String? = null
        set(value) {
            field = value
            binding.textView.text = value
        }

    var iconId: Int? = null
        set(value) {
            // Zero or negative ids count as no icon: for example, iconId = 0 stores null, clears
            // the drawable and hides the icon view.
            field = if (value != null && value > 0) value else null
            updateIcon()
        }

    override fun isChecked(): Boolean = checked

    /**
     * Asks for one extra slot to hold state_checked. If this runs before the fields are
     * initialised, checked reads false, so checkedState is not used.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, checkedState)
        }
        return drawableState
    }

    /**
     * A click on a view that is already checked leaves it checked. super.performClick runs
     * afterwards, so click listeners see the new state.
     */
    override fun performClick(): Boolean {
        if (!isChecked) {
            toggle()
        }
        return super.performClick()
    }

    override fun setChecked(checked: Boolean) {
        setMChecked(checked)
        refreshDrawableState()
    }

    override fun toggle() {
        setMChecked(!checked)
        refreshDrawableState()
    }

    /**
     * Runs after the property initialisers above, so the binding already exists. Assigning null
     * through the setters clears the text and hides the icon.
     */
    init {
        text = null
        iconId = null
        setMChecked(false)
        binding.textView.maxLines = 1
        applyDefaults()
    }

    private fun applyDefaults() {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.goulash_checkable_background_selector)
        backgroundTintList = ContextCompat.getColorStateList(context, R.color.goulash_checkable_background_tint_selector)
        gravity = Gravity.CENTER
    }

    private fun updateIcon() {
        binding.iconView.apply {
            val drawable = iconId?.let { ContextCompat.getDrawable(context, it) }
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
            visibility = if (iconId != null) VISIBLE else GONE
        }
    }

    /**
     * Stores the flag and copies it to both child views. Callers refresh the drawable state
     * afterwards.
     */
    private fun setMChecked(checked: Boolean) {
        this.checked = checked
        binding.textView.isChecked = checked
        binding.iconView.isChecked = checked
    }
}
