/*
 * Lists dishes offered with the cart as rows of three text views built in code: name with price,
 * minus with the cart count, and plus. updateItems replaces the whole list, while updateProduct
 * redraws only the row of one dish.
 */
package recommended

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.CatalogItemModel
import util.PriceFormatter

/** Dishes offered with the cart: tap opens one, +/− change its count in the cart. */
class RecommendedAdapter(
    private val onAdd: (CatalogItemModel) -> Unit,
    private val onRemove: (CatalogItemModel) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<CatalogItemModel> = emptyList()

    fun updateItems(list: List<CatalogItemModel>) {
        // toList copies the list, so later edits to the caller's list do not change what the
        // adapter shows.
        items = list.toList()
        notifyDataSetChanged()
    }

    fun updateProduct(productId: Int) {
        // An id not in the list gives -1, which takeIf drops, so nothing is redrawn.
        items.indexOfFirst { it.id == productId }.takeIf { it >= 0 }?.let(::notifyItemChanged)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LinearLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
            // Padding is 12 raw pixels, not dp; children go in as name, minus, plus, the positions
            // onBindViewHolder reads.
            repeat(3) { addView(TextView(context).apply { setPadding(12, 12, 12, 12) }) }
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val row = holder.itemView as LinearLayout
        (row.getChildAt(0) as TextView).text = "${item.name}\n${PriceFormatter.format(item.price)}"
        (row.getChildAt(1) as TextView).apply { text = if (item.cartCount > 0) "− ${item.cartCount}" else ""; setOnClickListener { onRemove(item) } }
        (row.getChildAt(2) as TextView).apply { text = "+"; setOnClickListener { onAdd(item) } }
        row.getChildAt(0).setOnClickListener { onClick(item.id) }
    }
}
