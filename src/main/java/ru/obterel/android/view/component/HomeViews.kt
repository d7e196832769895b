package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import ru.obterel.android.R
import util.PriceFormatter

/** The home screen's cart button: item count, total and the way to free delivery. */
class CartButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val count = TextView(context)
    private val total = TextView(context)
    private val progress = TextView(context)
    private val loader = ProgressBar(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        loader.visibility = GONE
        addView(count)
        addView(total, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 24 })
        addView(progress)
        addView(loader)
    }

    fun setLoading(loading: Boolean) {
        loader.visibility = if (loading) VISIBLE else GONE
    }

    fun setCartItemCount(itemCount: String) {
        count.text = itemCount
    }

    fun setTotalAmount(amount: Int) {
        total.text = context.getString(R.string.home_cart_button, PriceFormatter.format(amount))
    }

    /** What is left to [threshold] for free delivery; nothing once it is reached. */
    fun setDeliveryProgress(sum: Int, threshold: Int) {
        progress.text = if (threshold > sum) context.getString(R.string.home_free_delivery_left, PriceFormatter.format(threshold - sum)) else ""
    }
}

/** The bonuses counter of the home screen's header, or an invitation to join the program. */
class BonusesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** The invitation replaces the counter's text. */
    fun setShowRegisterBonus(show: Boolean) {
        if (show) text = context.getString(R.string.home_bonuses_register)
    }
}

/** The photos of an order to rate: how many there are. */
class PhotosView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setPhotos(photos: List<String>) {
        text = if (photos.isEmpty()) "" else context.resources.getQuantityString(R.plurals.home_order_photos, photos.size, photos.size)
        visibility = if (photos.isEmpty()) GONE else VISIBLE
    }
}
