/*
 * Two list adapters over GiftItem: one with per-gift counters, one as a single-choice picker. Both
 * diff each new list by gift id and item equality, so a new list animates only the rows that
 * changed. Both report through a callback typed Any, so the receiver must tell the payloads apart
 * by type: the counter adapter sends QuantityChangeGift, and the picker sends the bare Int id.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import items.GiftItem
import ru.obterel.android.R

/** A +1 ([increment]) or -1 on the gift [id]. */
data class QuantityChangeGift(val id: Int, val increment: Boolean)

/**
 * Shared by both adapters: the same id means the same row, and equals decides whether that row
 * needs rebinding.
 */
private object GiftDiff : DiffUtil.ItemCallback<GiftItem>() {
    override fun areItemsTheSame(oldItem: GiftItem, newItem: GiftItem) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: GiftItem, newItem: GiftItem) = oldItem == newItem
}

private class GiftHolder(view: View) : RecyclerView.ViewHolder(view)

/** Gifts with counters; each tap goes to [onChange] as a [QuantityChangeGift]. */
class GiftAdapter(private val onChange: (Any) -> Unit) : ListAdapter<GiftItem, RecyclerView.ViewHolder>(GiftDiff) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        GiftHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cart_additional, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val gift = getItem(position)
        val view = holder.itemView
        view.findViewById<TextView>(R.id.additionalName).text = gift.name
        view.findViewById<TextView>(R.id.additionalCount).text = gift.count.toString()
        // Only plus depends on enabled; minus stays clickable whatever the count, so any lower
        // limit is up to the receiver.
        view.findViewById<View>(R.id.additionalPlus).isEnabled = gift.enabled
        view.findViewById<View>(R.id.additionalMinus).setOnClickListener { onChange(QuantityChangeGift(gift.id, false)) }
        view.findViewById<View>(R.id.additionalPlus).setOnClickListener { onChange(QuantityChangeGift(gift.id, true)) }
    }
}

/** Gifts of which one is chosen; a tap gives [onChange] the gift's id. */
class PickerGiftAdapter(private val onChange: (Any) -> Unit) : ListAdapter<GiftItem, RecyclerView.ViewHolder>(GiftDiff) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        GiftHolder(TextView(parent.context).apply { setPadding(0, 16, 0, 16) })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val gift = getItem(position)
        (holder.itemView as TextView).text = (if (gift.count > 0) "● " else "○ ") + gift.name
        holder.itemView.setOnClickListener { onChange(gift.id) }
    }
}
