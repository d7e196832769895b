/*
 * Shows drawer entries as plain text rows built in code, with no layout file; setItems swaps the
 * whole list, and each bound row reports its own entry to the click callback.
 */
package navitems

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The drawer's menu entries; a tap hands the entry to [onClick]. */
class NavItemAdapter(private val onClick: (NavItem) -> Unit) : RecyclerView.Adapter<NavItemAdapter.Holder>() {
    private var items: List<NavItem> = emptyList()

    fun setItems(items: List<NavItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 12dp in pixels for this screen's density: 36 px at density 3, 24 px at density 2.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, parent.resources.displayMetrics).toInt()
        val view = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // The listener is set anew on each bind, so a recycled row reports the entry it shows now.
        holder.title.setOnClickListener { onClick(item) }
    }

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)
}
