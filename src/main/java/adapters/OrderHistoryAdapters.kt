/*
 * Three adapters that build their rows in code, as a vertical LinearLayout of text lines and
 * buttons, instead of inflating layouts. Every bind empties the row first and then rebuilds its
 * children, because holders are recycled between items and old lines would otherwise stack under
 * the new ones. The order history reports taps as Event values through one callback, while the two
 * detail adapters show a finished order's dishes and additions.
 */
package adapters

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entity.Order
import ru.obterel.android.R
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.model.ProductAdditional
import util.PriceFormatter

/** A list row of plain text lines. */
class TextRowHolder(val row: LinearLayout) : RecyclerView.ViewHolder(row)

/**
 * Full width and wrap height, so each row spans the list and grows with its lines.
 */
private fun textRow(parent: ViewGroup) = TextRowHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
})

/**
 * Appends one TextView to the row and returns it.
 */
private fun LinearLayout.line(text: CharSequence) = TextView(context).also { it.text = text; addView(it) }

/** The order history: a row an order with its number, sum, its rating or Rate button, and Repeat; a tap opens it. */
class OrdersHistoryAdapter(private val screenWidth: Int, private val onEvent: (Event) -> Unit) : RecyclerView.Adapter<TextRowHolder>() {
    sealed class Event {
        class Open(val orderId: Int) : Event()
        class Rate(val orderId: Int) : Event()
        class Repeat(val orderId: Int) : Event()
    }

    /**
     * Holds a copy of the list given to setOrders, so removeOrder changes only this adapter's
     * list.
     */
    private val orders = mutableListOf<Order>()

    fun setOrders(list: List<Order>) {
        orders.clear()
        orders.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * index must be a current position; the removal is animated instead of redrawing every row.
     */
    fun removeOrder(index: Int) {
        orders.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = textRow(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val order = orders[position]
        val context = holder.row.context
        holder.row.removeAllViews()
        holder.row.line(context.getString(R.string.title_order_n, order.number))
        holder.row.line(PriceFormatter.format(order.finalPrice))
        // rating is read with !!, so hasRating must only be true when the order has a rating;
        // canRate is checked only for orders without one.
        if (order.hasRating) {
            holder.row.addView(RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply { rating = order.rating!!.score.toFloat() })
        } else if (order.canRate) {
            holder.row.addView(Button(context).apply {
                setText(R.string.order_rate)
                setOnClickListener { onEvent(Event.Rate(order.id)) }
            })
        }
        // Every order gets Repeat, added after the rating or the Rate button.
        holder.row.addView(Button(context).apply {
            id = R.id.repeatOrderButton
            setText(R.string.order_repeat)
            setOnClickListener { onEvent(Event.Repeat(order.id)) }
        })
        // A tap on the row outside its buttons opens the order; the buttons take their own taps.
        holder.row.setOnClickListener { onEvent(Event.Open(order.id)) }
    }
}

/** The dishes of a finished order: name, count and sum; a tap opens the dish card. */
open class ProductsAdapter(private val onClick: (OrderProductModel) -> Unit) : RecyclerView.Adapter<TextRowHolder>() {
    private var items: List<OrderProductModel> = emptyList()

    fun setItems(list: List<OrderProductModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = textRow(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val item = items[position]
        holder.row.removeAllViews()
        holder.row.line(item.name)
        // The count comes first, then the formatted price; e.g. a count of 2 gives "2 × · "
        // followed by the price.
        holder.row.line("${item.count} × · ${PriceFormatter.format(item.price)}")
        holder.row.setOnClickListener { onClick(item) }
    }
}

/** The additions of a finished order (sauces, chopsticks) with their counts. */
class AdditionalAdapter : RecyclerView.Adapter<TextRowHolder>() {
    private var items: List<ProductAdditional> = emptyList()

    fun setItems(list: List<ProductAdditional>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = textRow(parent)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        holder.row.removeAllViews()
        // One line per addition; e.g. a count of 3 gives the name followed by " × 3".
        holder.row.line("${items[position].name} × ${items[position].count}")
    }
}
