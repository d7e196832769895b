/*
 * Flattens the addition groups into one list of rows, so a RecyclerView can show titles and
 * counter rows together. setItems rebuilds the row index, and binding reads it to find each row's
 * group and item. Counter taps go out as events carrying ids, and updateItems redraws one row
 * after the caller changes a count.
 */
package ru.obterel.android.view.adapter

import additionals.AdditionalGroup
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import events.CounterEvent
import ru.obterel.android.R
import util.PriceFormatter

/** The additions by group: a title row, then a row with a counter for each addition. */
class CartAdditionalAdapter(private val onCounter: (CounterEvent) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var groups: List<AdditionalGroup> = emptyList()
    /** Each row: a group index and the item's index in it, or -1 for the group's title. */
    private var rows: List<Pair<Int, Int>> = emptyList()

    fun setItems(items: List<AdditionalGroup>) {
        groups = items
        // For example, group 0 with two items and group 1 with one item give (0,-1), (0,0), (0,1),
        // (1,-1), (1,0).
        rows = items.flatMapIndexed { groupIndex, group -> listOf(groupIndex to -1) + group.items.indices.map { groupIndex to it } }
        notifyDataSetChanged()
    }

    fun updateItems(groupIndex: Int, itemIndex: Int) {
        // Finds the flat position by its pair, so in that example (1,0) redraws row 4.
        notifyItemChanged(rows.indexOf(groupIndex to itemIndex))
    }

    override fun getItemCount() = rows.size

    /**
     * Type 0 is for titles and type 1 for additions.
     */
    override fun getItemViewType(position: Int) = if (rows[position].second < 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 0) TextView(parent.context).apply { setPadding(0, 24, 0, 8) }
        else LayoutInflater.from(parent.context).inflate(R.layout.item_cart_additional, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (groupIndex, itemIndex) = rows[position]
        val group = groups[groupIndex]
        // A title holder always wraps a TextView, because onCreateViewHolder makes one for type 0,
        // so the cast below holds.
        if (itemIndex < 0) {
            (holder.itemView as TextView).text = group.name
            return
        }
        val item = group.items[itemIndex]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.additionalName).text = item.name
        view.findViewById<TextView>(R.id.additionalPrice).text = PriceFormatter.format(item.price)
        view.findViewById<TextView>(R.id.additionalCount).text = item.count.toString()
        // The events carry the ids of the group and the item, not their indices. The count shown
        // here changes only after the caller updates the groups and the row is bound again.
        view.findViewById<View>(R.id.additionalMinus).setOnClickListener { onCounter(CounterEvent.Decrement(group.id, item.id)) }
        view.findViewById<View>(R.id.additionalPlus).setOnClickListener { onCounter(CounterEvent.Increment(group.id, item.id)) }
    }
}
