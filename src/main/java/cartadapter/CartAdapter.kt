/*
 * A RecyclerView adapter over a mixed list. CartItem entries are created and bound by the item
 * delegate, and every other entry by the footer delegate. Holders are bare anonymous ViewHolders,
 * so all binding goes through the delegates using the holder's itemView.
 */
package cartadapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import delegates.CartFooterDelegate
import delegates.CartHeaderDelegate
import delegates.CartItemDelegate
import models.CartItem

/** The cart's list: its lines, then the items of active promos. */
class CartAdapter(
    private val itemDelegate: CartItemDelegate,
    @Suppress("unused") private val headerDelegate: CartHeaderDelegate,
    private val footerDelegate: CartFooterDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<Any> = emptyList()
        private set

    /**
     * Replaces the whole list and redraws every row; no diff is computed, so animations are lost.
     */
    fun setItems(list: List<Any>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Type 0 for a CartItem, 1 for anything else; onCreateViewHolder depends on exactly these two
     * values.
     */
    override fun getItemViewType(position: Int) = if (items[position] is CartItem) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = if (viewType == 0) itemDelegate.create(parent) else footerDelegate.create(parent)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is CartItem) itemDelegate.bind(holder.itemView, item) else footerDelegate.bind(holder.itemView, item)
    }
}
