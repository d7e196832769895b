/*
 * Shows the current orders as inflated rows titled with each order's code, and reports taps
 * through onOrderClick. New lists go through ListAdapter, which diffs them in the background
 * against OrderDiff.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import entity.Order
import ru.obterel.android.R
import ru.obterel.android.databinding.ItemCurrentOrderBinding

/** The user's current orders on the home screen; a tap opens the order. */
class OrdersAdapter(private val onOrderClick: (Order) -> Unit) :
    ListAdapter<Order, OrdersAdapter.ViewHolder>(OrderDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCurrentOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = getItem(position)
        holder.binding.orderTitle.text = holder.itemView.context.getString(R.string.home_current_order, order.code)
        holder.binding.root.setOnClickListener { onOrderClick(order) }
    }

    class ViewHolder(val binding: ItemCurrentOrderBinding) : RecyclerView.ViewHolder(binding.root)

    private object OrderDiff : DiffUtil.ItemCallback<Order>() {
        override fun areItemsTheSame(oldItem: Order, newItem: Order) = oldItem.id == newItem.id
        /**
         * Contents are judged by id alone, so an order whose other fields change while its id
         * stays the same is not rebound by a new list.
         */
        override fun areContentsTheSame(oldItem: Order, newItem: Order) = oldItem.id == newItem.id
    }
}
