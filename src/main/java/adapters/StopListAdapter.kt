/*
 * Shows the cart lines that are over their stop limit as plain text rows built in code; setItems
 * replaces the list and redraws every row.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import models.CartItem

/** The stop-listed cart lines: name, count in the cart and how many the kitchen can make. */
class StopListAdapter(private var items: List<CartItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setItems(items: List<CartItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(0, 8, 0, 8) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = item.name + " × " + item.count + (item.stopLimit?.let { " (есть $it)" } ?: "")
    }
}
