/*
 * Shows a product tile with an optional image, a name, a price and a quantity counter, and routes
 * taps to plus and minus listeners set from outside. All state lives in the properties. count is
 * clamped by limitedCount and maxCount, and every change to count runs updateCountViews. That
 * method picks NORMAL or SELECTED and calls applyState, which sets button visibility, click
 * routing, the activated flag and price alignment. setEnabled overrides this layout while the view
 * is disabled. The view never changes count on its own; it only forwards taps to the listeners.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.view.isVisible

import ru.obterel.android.databinding.GoulashProductModifierBinding

import androidx.appcompat.content.res.AppCompatResources

import extensions.gone
import extensions.invisible
import extensions.visible

import util.AvatarLoader

import ru.obterel.android.R

class GoulashProductModifier(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val binding = GoulashProductModifierBinding.inflate(LayoutInflater.from(context), this)
    var withImage: Boolean = true
        set(value) {
            field = value
            updateImageVisibility()
        }
    var imageUrl: String? = null
        set(value) {
            // A changed URL or null triggers setupImage to load. Setting the same URL twice loads
            // it once, while null always reaches the loader.
            val needUpdateImage = field != value || value == null
            field = value
            setupImage(needUpdateImage)
        }
    var name: String = ""
        set(value) {
            field = value
            binding.nameTextView.text = value
        }
    var price: String = ""
        set(value) {
            field = value
            binding.priceTextView.text = value
            updatePricePadding()
        }
    /**
     * Turning the limit on swaps the plus icon to the disabled drawable and cuts any positive
     * count to 1 through the count setter, so 3 becomes 1.
     */
    var limitedCount: Boolean = false
        set(value) {
            field = value
            updateButtonIcons()
            if (limitedCount && count > 0) {
                count = 1
            }
        }
    var maxCount: Int = Int.MAX_VALUE
        set(value) {
            field = value
            // Clamps through the count setter: count 5 with maxCount 3 becomes 3. An equal count
            // is reassigned too, which reruns the view update.
            if (count >= value) {
                count = value
            }
        }
    var count: Int = 0
        set(value) {
            // The branches are tried in order. A negative value becomes 0, a limited value above 1
            // becomes 1, and maxCount then caps the rest, so 7 with maxCount 4 stores 4. Every
            // branch refreshes the views and the state.
            when {
                value < 0 -> {
                    field = 0
                    updateCountViews()
                }
                limitedCount && value > 1 -> {
                    field = 1
                    updateCountViews()
                }
                value > maxCount -> {
                    field = maxCount
                    updateCountViews()
                }
                else -> {
                    field = value
                    updateCountViews()
                }
            }
        }
    /**
     * Starts from the default count and is recomputed on each updateCountViews call.
     */
    private var hasCount = count > 0
        private set
    private var state = ModifierState.NORMAL
    private var onPlusClickListener: OnClickListener? = null
    private var onMinusClickListener: OnClickListener? = null

    /**
     * limitedCount and maxCount are read before count, so the initial count is clamped by them.
     * enabled comes last, so setEnabled sees the final state. The numeric indices must match the
     * positions in the GoulashProductModifier styleable array.
     */
    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashProductModifier)
        withImage = a.getBoolean(7, true)
        imageUrl = a.getString(2)
        name = a.getString(5) ?: ""
        price = a.getString(6) ?: ""
        limitedCount = a.getBoolean(3, false)
        maxCount =
            a.getInt(4, Int.MAX_VALUE)
        count = a.getInt(1, 0)
        isEnabled = a.getBoolean(0, true)
        // The minus button is wired once here. The plus button and the whole-tile click are
        // rewired by applyState on every state change.
        binding.minusBtn.setOnClickListener { onMinusClickListener?.onClick(it) }
        a.recycle()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateButtonIcons()
        // A disabled tile shows only the plus button, with the disabled icon from
        // updateButtonIcons, and a start-aligned price.
        if (!isEnabled) {
            binding.plusBtn.visible()
            binding.minusBtn.invisible()
            setPriceGravity(PriceGravity.START)
        } else {
            applyState()
        }
    }

    fun setOnMinusClickListener(onMinusClickListener: OnClickListener?) {
        this.onMinusClickListener = onMinusClickListener
    }

    fun setOnPlusClickListener(onPlusClickListener: OnClickListener?) {
        this.onPlusClickListener = onPlusClickListener
    }

    private fun setButtonsVisibility(plusVisible: Boolean, minusVisible: Boolean) {
        binding.plusBtn.visibility = if (plusVisible) VISIBLE else GONE
        binding.minusBtn.visibility = if (minusVisible) VISIBLE else GONE
    }

    private fun updateButtonIcons() {
        // The normal plus icon needs both an enabled view and no limit; otherwise the disabled
        // drawable is shown.
        if (isEnabled && !limitedCount) {
            binding.plusBtn.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.img_product_modifier_count_button_normal
                ))
        } else {
            binding.plusBtn.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.img_product_modifier_count_button_disable
                ))
        }
    }

    private fun updateCountViews() {
        hasCount = count > 0
        when {
            // A zero count hides both counter texts and returns to NORMAL. A positive count fills
            // both texts, whichever container is visible, and switches to SELECTED.
            !hasCount -> {
                binding.countWithoutPhotoTextView.gone()
                binding.countOnImageTextView.invisible()
                setState(ModifierState.NORMAL)
            }
            else -> {
                binding.countWithoutPhotoTextView.visible()
                binding.countOnImageTextView.visible()
                binding.countOnImageTextView.text = count.toString()
                binding.countWithoutPhotoTextView.text = count.toString()
                setState(ModifierState.SELECTED)
            }
        }
    }

    private fun updateNameMargin() {
        binding.nameTextView.apply {
            val layoutParams = layoutParams as MarginLayoutParams
            // The top margin depends on whether the image block is shown.
            layoutParams.topMargin = if (withImage) {
                resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_20)
            } else {
                resources.getDimensionPixelSize(2131100195)
            }
            setLayoutParams(layoutParams)
        }
    }

    private fun updatePricePadding() {
        // Prices of seven or more characters, such as 12345.6, lose the side padding to gain room.
        // Shorter ones get spacing_8 on both sides.
        if (price.length >= 7) {
            binding.priceAndButtonsContainer.setPadding(0, 0, 0, 0)
        } else {
            resources.getDimensionPixelSize(R.dimen.goulash_lib_spacing_8)
                .let { padding ->
                    binding.priceAndButtonsContainer.setPadding(padding, 0, padding, 0)
                }
        }
    }

    /**
     * NORMAL shows only the plus button while count is below maxCount and makes the whole tile act
     * as plus; at maxCount neither tap is handled. SELECTED with a limit keeps the plus button but
     * routes it and the tile to the minus listener, so a second tap reaches minus. SELECTED
     * without a limit clears tile clicks, shows both buttons and centers the price. For example,
     * an unlimited count of 2 with maxCount 2 hides plus and shows minus.
     */
    private fun applyState() = when {
        isEnabled -> when (state) {
            ModifierState.NORMAL -> {
                isActivated = false
                setButtonsVisibility(count < maxCount, false)
                binding.plusBtn.setOnClickListener { onPlusClickListener?.onClick(it) }
                if (count < maxCount) {
                    setOnClickListener { onPlusClickListener?.onClick(it) }
                } else {
                    setOnClickListener(null)
                }
                setPriceGravity(PriceGravity.START)
            }
            ModifierState.SELECTED -> {
                isActivated = true
                if (limitedCount) {
                    binding.plusBtn.setOnClickListener {
                        onMinusClickListener?.onClick(
                            it
                        )
                    }
                    setButtonsVisibility(true, false)
                    setOnClickListener {
                        onMinusClickListener?.onClick(
                            it
                        )
                    }
                    setPriceGravity(PriceGravity.START)
                } else {
                    setOnClickListener(null)
                    binding.plusBtn.setOnClickListener {
                        onPlusClickListener?.onClick(
                            it
                        )
                    }
                    setButtonsVisibility(count < maxCount, true)
                    binding.minusBtn.visible()
                    binding.plusBtn.isVisible = count < maxCount
                    setPriceGravity(PriceGravity.CENTER)
                }
            }
            else -> Unit
        }
        else -> Unit
    }

    private fun setPriceGravity(gravity: PriceGravity) {
        binding.priceTextView.apply {
            // LayoutParams here is FrameLayout.LayoutParams, so the price view's parent must be a
            // FrameLayout or the cast throws a ClassCastException.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.gravity = Gravity.CENTER_VERTICAL or gravity.gravity()
            setLayoutParams(layoutParams)
        }
    }

    private fun setState(state: ModifierState) {
        this.state = state
        applyState()
    }

    private fun setupImage(needUpdateImage: Boolean) {
        if (needUpdateImage) {
            // Layout previews in edit mode use a fixed drawable instead of running the loader.
            if (!isInEditMode) {
                AvatarLoader.load(binding.imageView, imageUrl)
            } else {
                binding.imageView.setImageResource(R.drawable.img_products_groups_electronic)
            }
        }
    }

    private fun updateImageVisibility() {
        updateNameMargin()
        // Exactly one of the two count containers is visible: the one over the image or the one
        // without a photo.
        binding.countWithoutPhotoContainer.visibility = if (withImage) GONE else VISIBLE
        binding.imageAndCountContainer.visibility = if (withImage) VISIBLE else GONE
    }

    companion object {
    }

    private enum class ModifierState {
        NORMAL, SELECTED
    }

    /**
     * Holds only the horizontal part of the gravity; setPriceGravity adds CENTER_VERTICAL.
     */
    private enum class PriceGravity(private val gravity: Int) {
        START(Gravity.START),
        CENTER(Gravity.CENTER_HORIZONTAL);

        fun gravity(): Int = gravity
    }
}
