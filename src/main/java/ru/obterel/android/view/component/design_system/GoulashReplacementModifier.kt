/*
 * Renders a list of variants as a horizontal row of inflated item views and keeps at most one of
 * them checked. setItems rebuilds the children, and each child's position in the row picks its
 * side margins. Its tag stores the variant id. Clicks and setCheckable both go through
 * setNewCheckable. That method keeps checkedIndex, the children's activated state and the listener
 * in step.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.children
import ru.obterel.android.databinding.VariantItemBinding
import extensions.gone
import ru.obterel.android.R

class GoulashReplacementModifier @JvmOverloads constructor(
    context: Context, attrs: AttributeSet,
) : LinearLayoutCompat(context, attrs) {

    data class Variant(val id: Int, val title: String, val price: String?)

    interface OnCheckedChangeListener {

        /**
         * Called when the checked variant has changed.
         *
         * @param variantIndex The index of the selected variant
         * @param variantId The id of the selected variant
         */
        fun onCheckedChanged(variantIndex: Int, variantId: Int)
    }

    private enum class ItemPosition { START, CENTER, END, SINGLE }

    /**
     * Declared before the init block, so it is already an empty list when init passes it to
     * setItems.
     */
    private var items: List<Variant> = listOf()
    private var changeListener: OnCheckedChangeListener? = null
    /**
     * Either null or a valid child index; setNewCheckable turns any out-of-range request into
     * null.
     */
    private var checkedIndex: Int? = null


    init {
        applyStyle()

        setItems(items)
    }


    /**
     * Rebuilds all children from listItems and then applies checkedIndex through the normal
     * checking path.
     */
    fun setItems(listItems: List<Variant>, checkedIndex: Int? = null) {
        this.items = listItems
        removeAllViews()
        // Cleared before checking again so the comparison in setNewCheckable is against the fresh
        // children; re-selecting the same index as before the rebuild therefore still notifies the
        // listener.
        this.checkedIndex = null
        addItems()

        setNewCheckable(checkedIndex)
        // Re-runs the setEnabled override so newly added children take on the current enabled
        // state.
        isEnabled = isEnabled
    }


    fun setCheckable(index: Int) {
        setNewCheckable(index)
    }

    /**
     * Pushes the enabled flag down to every direct child, that is, to each item view.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        children.forEach {
            it.isEnabled = enabled
        }
    }


    fun setOnChangeCheckedListener(listener: OnCheckedChangeListener?) {
        changeListener = listener
    }



    /**
     * With count 3 this gives START, CENTER, END; with count 2 it gives START, END; a lone item is
     * SINGLE and gets no margins.
     */
    private fun positionFor(i: Int, count: Int): ItemPosition =
        if (count == 1) ItemPosition.SINGLE
        else when (i) {
            0 -> ItemPosition.START
            count - 1 -> ItemPosition.END
            else -> ItemPosition.CENTER
        }


    private fun addItems() {
        items.forEachIndexed { i, variant ->
            val itemView = createItemView(variant, positionFor(i, items.size), i)
            addView(itemView)
        }
    }

    private fun applyStyle() {

        val padding = resources.getDimensionPixelSize(R.dimen.margin_XS)

        setPadding(padding, padding, padding, padding)
        setBackgroundResource(R.drawable.goulash_replicement_modifier_background)
        orientation = HORIZONTAL
    }


    private fun createItemView(variant: Variant, position: ItemPosition, index: Int): View {
        // Inflating against this parent without attaching gives the root LinearLayoutCompat layout
        // params, which applyMargins casts to.
        val binding = VariantItemBinding.inflate(LayoutInflater.from(context), this, false)

        binding.title.text = variant.title

        if (variant.price != null) {
            binding.price.text = variant.price
        } else {
            // Items without a price hide the price view instead of showing empty text.
            binding.price.gone()
        }

        // Read back in setNewCheckable as the variant id reported to the listener.
        binding.root.tag = variant.id
        binding.root.isActivated = false


        binding.root.apply {
            applyMargins(position)
            setOnClickListener {
                // Clicking the item that is already checked does nothing, because the index has
                // not changed.
                setNewCheckable(index)
            }
        }


        return binding.root
    }

    // Half of the spacing goes on each side that touches a neighbouring item
    private fun ViewGroup.applyMargins(position: ItemPosition) {
        // For example, a spacing of 8px gives 4px on each inner side, so two neighbours end up 8px
        // apart.
        val standardMargin = resources.getDimensionPixelSize(R.dimen.replacement_modifier_item_spacing) / 2

        (layoutParams as LinearLayoutCompat.LayoutParams).apply {
            when (position) {
                ItemPosition.START -> setMargins(0, 0, standardMargin, 0)
                ItemPosition.END -> setMargins(standardMargin, 0, 0, 0)
                ItemPosition.CENTER -> setMargins(standardMargin, 0, standardMargin, 0)
                ItemPosition.SINGLE -> Unit
            }
        }.also {
            // Assigning the params back makes the view take up the changed margins.
            layoutParams = it
        }
    }


    /**
     * Moves the activated state from the old item to the new one and reports the change.
     */
    private fun setNewCheckable(index: Int?) {
        val oldIndex = this.checkedIndex
        // A null, negative or too large index becomes null. With 3 children, 3 or -1 clears the
        // selection; a null index maps to Int.MAX_VALUE, which is never below childCount.
        checkedIndex = when {
            (index ?: Int.MAX_VALUE) >= childCount || (index == null || index < 0) -> null
            else -> index
        }
        // An unchanged selection neither touches the views nor calls the listener.
        if (oldIndex == checkedIndex) return

        oldIndex?.let { children.elementAtOrNull(it)?.isActivated = false }

        val newCheckable = checkedIndex?.let { children.elementAtOrNull(it) }
        newCheckable?.let { it.isActivated = true }

        val listener = changeListener
        val newIndex = checkedIndex
        // The listener is called only when an item ends up checked; clearing the selection is
        // silent.
        if (listener != null && newIndex != null) {
            listener.onCheckedChanged(
                variantIndex = newIndex,
                variantId = newCheckable?.tag as? Int ?: -1
            )
        }
    }
}
