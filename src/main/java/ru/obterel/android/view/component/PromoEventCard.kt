/*
 * A LinearLayout that inflates a promo card and shows one promotion. setModel writes the title and
 * description, binds one content block (discount text, gift, or dish) chosen by details.type, and
 * then applies a style for the model's status. The status style runs after the type binding, so
 * the inactive style can hide blocks the binding just showed and reuse the prompt view. Clicks on
 * the card area, the select-gift prompt and the change button all go to the listener's onSelect.
 * The inactive "activate" prompt goes to onUnselect, and clicks do nothing until
 * setOnSelectGiftClickListener has been called.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import promo.PromoEventModel
import promo.PromoStatus

import ru.obterel.android.databinding.PromoEventCardBinding

import util.AvatarLoader

import ru.obterel.android.R

class PromoEventCard @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet?, defaultStyleAttr: Int = 0
): LinearLayout(context, attributeSet, defaultStyleAttr) {
    /**
     * onSelect is fired by the card click area, the select-gift prompt and the change button.
     * onUnselect is fired only by the activate prompt of the inactive style.
     */
    interface SelectGiftListener {
        fun onSelect()
        fun onUnselect()
    }

    /**
     * The click lambdas read this field when the click happens, so a listener set after setModel
     * still receives clicks.
     */
    private var selectGiftListener:SelectGiftListener? = null
    private var binding: PromoEventCardBinding? = null

    init {
        val layoutInflater = LayoutInflater.from(context)
        // Passing true attaches the inflated views as children of this card.
        binding = PromoEventCardBinding.inflate(layoutInflater, this, true)
        setupCardClick()
    }

    private fun setupCardClick() {
        binding?.clickArea?.setOnClickListener {
            selectGiftListener?.onSelect()
        }
    }

    /**
     * Each call rewrites the texts, but block visibility changes only for a matched type or the
     * inactive status. With an unmatched type, views keep what an earlier call set.
     */
    fun setModel(model: PromoEventModel) {
        binding?.title?.text = model.title
        binding?.description?.text = model.text

        // A null type, or a value matching none of these three, binds no type block. Gift is
        // chosen by details.type but reads its data from limit.
        when(model.details?.type) {
            PromoType.DISCOUNT.type -> bindDiscount(model)
            PromoType.GIFT.type -> bindGift(model)
            PromoType.DISH.type -> bindDish(model)
        }

        when(model.status) {
            PromoStatus.Active -> applyActiveStyle(model)
            PromoStatus.Inactive -> applyInactiveStyle(model)
            PromoStatus.Error -> applyErrorStyle(model)
        }
    }

    private fun bindDiscount(model: PromoEventModel) {
        val b = binding ?: return
        b.discountTypeView.visibility = View.VISIBLE
        b.unselectedGiftTypeView.visibility = View.GONE
        b.giftTypeView.visibility = View.GONE


        // A null details or text gives length 0, which takes the larger-font branch.
        val textToDisplay = model.details?.text ?: ""
        // Longer texts get a smaller font and two lines
        val threshold = 24

        // Example: a 30-character text exceeds 24 and gets 14sp on two lines. A text of exactly 24
        // characters gets 18sp on one line.
        if (textToDisplay.length > threshold) {
            b.discountValue.setTextSize(14F)
            b.discountValue.maxLines = 2
        } else {
            b.discountValue.setTextSize(18F)
            b.discountValue.maxLines = 1
        }

        b.discountValue.text = textToDisplay
    }

    private fun bindGift(model: PromoEventModel) {
        val b = binding ?: return

        // Only items with a positive quantity count. A null limit gives an
        // empty list and the select-gift prompt.
        val allGiftItems = model.limit?.items?.filter { it.count > 0 } ?: emptyList()
        val hasItems = allGiftItems.isNotEmpty()

        if (!hasItems) {
            b.discountTypeView.visibility = View.GONE
            b.unselectedGiftTypeView.visibility = View.VISIBLE
            b.giftTypeView.visibility = View.GONE
            b.unselectedGiftTypeView.text = context.getText(R.string.select_gift)
            b.unselectedGiftTypeView.isEnabled = true
            // The prompt view is shared with the inactive style, so each bind replaces its click
            // listener. Here it fires onSelect.
            b.unselectedGiftTypeView.setOnClickListener { selectGiftListener?.onSelect() }
            return
        }

        b.discountTypeView.visibility = View.GONE
        b.unselectedGiftTypeView.visibility = View.GONE
        b.giftTypeView.visibility = View.VISIBLE
        // The discount and subtract views belong to the dish layout and are hidden for gifts.
        b.discount.visibility = View.GONE
        b.subtract.visibility = View.GONE
        // limit cannot be null here, because the filtered list is non-empty. The size counts
        // all items, including those with zero quantity.
        val showChangeButton = model.limit!!.items.size > 1
        // Example: items A (count 1) and B (count 0) leave one filtered item, but the size is 2,
        // so the change button is shown.
        b.changePromoBtn.visibility = if (showChangeButton) View.VISIBLE else View.GONE
        b.changePromoBtn.text = b.root.context.getString(R.string.choose)
        b.changePromoBtn.setOnClickListener { selectGiftListener?.onSelect() }
        b.contentText.text = allGiftItems.first().name

        // Example: counts 1 and 2 give a total of 3. With maxCount 2 the plural quantity string is
        // shown; with maxCount 1 the first item's name is shown.
        val totalQuantity = allGiftItems.sumOf { it.count }
        val countModel = model.limit!!.maxCount
        if (totalQuantity > 1 && countModel > 1){
            b.contentText.text = context.getString(R.string.two_gifts,resources.getQuantityString(R.plurals.promo_gift_quantity,totalQuantity,totalQuantity))
        } else {
            b.contentText.text = allGiftItems.first().name
        }

        // The image comes from the first item with a positive count.
        AvatarLoader.load(b.imageCard, allGiftItems.first().imageUrl)
    }

    private fun bindDish(model: PromoEventModel) {
        val b = binding ?: return
        b.discountTypeView.visibility = View.GONE
        b.unselectedGiftTypeView.visibility = View.GONE
        b.giftTypeView.visibility = View.VISIBLE
        // takeIf turns an empty text into null, which hides both the discount and subtract views.
        // A non-empty text shows both and fills the discount.
        model.details?.text?.takeIf { it.isNotEmpty() }.also {
            b.discount.visibility = if (it!=null) View.VISIBLE else View.GONE
            b.subtract.visibility = if (it!=null) View.VISIBLE else View.GONE
            b.discount.text = it
        }
        b.changePromoBtn.visibility = View.GONE
        // Without a first item, the content text, card and image keep their previous content and
        // visibility.
        val dish = model.details?.items?.firstOrNull()
        if (dish != null) {
            b.contentText.text = dish.name
            AvatarLoader.load(b.imageCard, dish.imageUrl)
            b.contentText.visibility = View.VISIBLE
            b.cardView.visibility = View.VISIBLE
            b.imageCard.visibility = View.VISIBLE
        }
    }


    private fun applyActiveStyle(model: PromoEventModel) {
        val ctx = context

        binding?.container?.setBackgroundColor(ContextCompat.getColor(ctx, R.color.red_600))

        val titleColor = ContextCompat.getColor(ctx, R.color.white)
        val textColor = ContextCompat.getColor(ctx, R.color.neutral_50)

        binding?.title?.setTextColor(titleColor)
        binding?.description?.setTextColor(textColor)
    }

    /**
     * Sets grey colors, hides the discount and gift blocks, and turns the prompt into "activate".
     * Its click listener replaces the onSelect one that bindGift set, so it fires onUnselect.
     */
    private fun applyInactiveStyle(model: PromoEventModel) {
        binding?.container?.setBackgroundColor(ContextCompat.getColor(context, R.color.neutral_50))
        val title = ContextCompat.getColor(context, R.color.neutral_400)
        val text = ContextCompat.getColor(context, R.color.neutral_400)
        binding?.title?.setTextColor(title)
        binding?.description?.setTextColor(text)
        binding?.discountTypeView?.visibility = View.GONE
        binding?.giftTypeView?.visibility = View.GONE
        binding?.unselectedGiftTypeView?.visibility = View.VISIBLE
        binding?.unselectedGiftTypeView?.text = context.getText(R.string.activate)
        binding?.unselectedGiftTypeView?.isEnabled = true
        binding?.unselectedGiftTypeView?.setOnClickListener {
            selectGiftListener?.onUnselect()
        }
    }
    /**
     * Keeps the bound blocks and replaces the description with the model's error message, which
     * can be null.
     */
    private fun applyErrorStyle(model: PromoEventModel) {
        binding?.container?.setBackgroundColor(ContextCompat.getColor(context, R.color.rose_50))
        val title = ContextCompat.getColor(context, R.color.neutral_400)
        val text = ContextCompat.getColor(context, R.color.red_600)
        binding?.title?.setTextColor(title)
        binding?.description?.setTextColor(text)
        binding?.description?.text = model.errorMessage
    }

    fun setOnSelectGiftClickListener(listener:SelectGiftListener) {
        selectGiftListener = listener
    }

    /**
     * Only the first three values are matched against details.type in setModel.
     */
    enum class PromoType(val type:String) {
        DISCOUNT("order_discount"),
        GIFT("gift"),
        DISH("catalog_discount"),
        UNSELECTED_GIFT("")
    }
}
