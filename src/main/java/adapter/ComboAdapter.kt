/*
 * Lays out a combo's modifier choices as fixed-width text cells and reports taps through
 * onModifierSelected. The adapter never changes the selection itself: the caller marks the chosen
 * model and assigns a new models list, whose setter redraws every cell.
 */
package adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.CatalogItemModel
import util.PriceFormatter

/** The combo chooser's modifiers side by side, each [width] wide; a tap chooses one. */
class ComboAdapter(
    models: List<CatalogItemModel.ComboModifierModel>,
    private val width: Int,
    private val onModifierSelected: (CatalogItemModel.ComboModifierModel) -> Unit
) : RecyclerView.Adapter<ComboAdapter.Holder>() {

    var models: List<CatalogItemModel.ComboModifierModel> = models
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            /**
             * Padding is in raw pixels, not dp.
             */
            setPadding(32, 32, 32, 32)
        }
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = models[position]
        // Only a positive price is shown, as a surcharge; e.g. a price of 50 gives the name
        // followed by " +" and the formatted 50, while 0 gives the name alone.
        holder.view.text = if (model.price > 0) "${model.name} +${PriceFormatter.format(model.price)}" else model.name
        holder.view.isSelected = model.isSelected
        holder.view.setOnClickListener { onModifierSelected(model) }
    }

    override fun getItemCount() = models.size
}
