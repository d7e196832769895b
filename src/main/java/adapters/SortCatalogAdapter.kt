/*
 * Lists the catalog's sort options as checkable rows. setItems swaps in the options and the
 * current choice and rebinds every row, so the check moves only through it. A tap hands its option
 * to onClick and leaves the check where it is until setItems is called again.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import models.SortCatalogModel
import ru.obterel.android.R

/** The sort options, the current one checked. */
class SortCatalogAdapter(private val onClick: (SortCatalogModel) -> Unit) : RecyclerView.Adapter<SortCatalogAdapter.Holder>() {
    private var items: List<SortCatalogModel> = emptyList()
    private var current: SortCatalogModel? = null

    fun setItems(items: List<SortCatalogModel>, current: SortCatalogModel) {
        this.items = items
        this.current = current
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_sort_catalog, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.setText(item.titleRes)
        // The check is decided by equals, so a row shows checked only when its option equals
        // current.
        holder.view.isChecked = item == current
        holder.view.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)
}
