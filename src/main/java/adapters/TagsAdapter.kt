/*
 * Lists a dish's tag names as single-line text rows; setItems replaces the list and redraws every
 * row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import models.TagItem

/** A dish's tags, one a row. */
class TagsAdapter : RecyclerView.Adapter<TagsAdapter.Holder>() {
    private var items: List<TagItem> = emptyList()

    fun setItems(items: List<TagItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The platform's simple_list_item_1 layout has a TextView as its root, which is what lets this
     * cast hold.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.view.text = items[position].name
    }

    override fun getItemCount() = items.size

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)
}
