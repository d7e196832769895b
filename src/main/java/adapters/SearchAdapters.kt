/*
 * Two list adapters for the search screen, both of which diff new lists in the background. The
 * dish adapter turns row, plus and minus taps into CartActionEvent values for one listener. When a
 * change comes with a payload, it can rebind just the cart count and leave the name, price and
 * click handlers as they were. The history adapter shows past queries as plain strings and reports
 * taps and removals with the query text itself.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import events.CartActionEvent
import model.CatalogItemModel
import ru.obterel.android.R
import util.PriceFormatter

/** Dishes found or recommended: name, price, and how many are in the cart with +/- buttons. */
class SearchDishAdapter(
    private val listener: (CartActionEvent) -> Unit,
    private val screenWidth: Int
) : ListAdapter<CatalogItemModel, SearchDishAdapter.Holder>(object : DiffUtil.ItemCallback<CatalogItemModel>() {
    override fun areItemsTheSame(old: CatalogItemModel, new: CatalogItemModel) = old.id == new.id
    /**
     * Contents are compared by reference: a new instance of the same dish is always rebound, even
     * with equal fields, and the same instance is never rebound.
     */
    override fun areContentsTheSame(old: CatalogItemModel, new: CatalogItemModel) = old === new
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_dish, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.name.text = item.name
        holder.price.text = PriceFormatter.format(item.price)
        holder.itemView.setOnClickListener { listener(CartActionEvent(CartActionEvent.Type.OPEN, item)) }
        holder.plus.setOnClickListener { listener(CartActionEvent(CartActionEvent.Type.ADD, item)) }
        holder.minus.setOnClickListener { listener(CartActionEvent(CartActionEvent.Type.REMOVE, item)) }
        bindCount(holder, item)
    }

    /** A payload ("ITEM_COUNT") rebinds only the count. */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload takes the short path, whatever its value; only a full bind sets
        // the name, price and listeners.
        if (payloads.isEmpty()) onBindViewHolder(holder, position) else bindCount(holder, getItem(position))
    }

    private fun bindCount(holder: Holder, item: CatalogItemModel) {
        holder.count.text = item.cartCount.toString()
        // The count and the minus button appear only while the dish is in the cart; e.g. a count
        // of 3 shows "3" with minus, and 0 hides both, while plus always stays.
        val inCart = if (item.cartCount > 0) View.VISIBLE else View.GONE
        holder.count.visibility = inCart
        holder.minus.visibility = inCart
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout missing one of these ids fail when the holder is created, not
         * later at bind.
         */
        val name: TextView = view.findViewById(R.id.productName)!!
        val price: TextView = view.findViewById(R.id.productPrice)!!
        val count: TextView = view.findViewById(R.id.productCount)!!
        val plus: View = view.findViewById(R.id.btnPlus)!!
        val minus: View = view.findViewById(R.id.btnMinus)!!
    }
}

/** Recent search queries: a tap searches again, the cross deletes the query. */
class SearchHistoryAdapter(
    private val onRemove: (String) -> Unit,
    private val onClick: (String) -> Unit
) : ListAdapter<String, SearchHistoryAdapter.Holder>(object : DiffUtil.ItemCallback<String>() {
    /**
     * A query serves as its own identity, so two equal queries count as the same row.
     */
    override fun areItemsTheSame(old: String, new: String) = old == new
    override fun areContentsTheSame(old: String, new: String) = old == new
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val text = getItem(position)
        holder.text.text = text
        holder.text.setOnClickListener { onClick(text) }
        holder.remove.setOnClickListener { onRemove(text) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.historyText)!!
        val remove: View = view.findViewById(R.id.btnRemoveHistory)!!
    }
}
