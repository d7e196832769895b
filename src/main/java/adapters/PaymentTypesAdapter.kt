/*
 * Shows payment types as radio rows and passes taps to onClick. setItems keeps the caller's
 * mutable list itself, not a copy. The owner can therefore change an item in place and call
 * updateItem with its position to rebind only that row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.databinding.ItemPaymentTypeBinding
import ru.obterel.android.model.PaymentTypeExtendedModel

/** Payment types as radio rows; a row that cannot be picked is dimmed. */
class PaymentTypesAdapter(
    private val onClick: (PaymentTypeExtendedModel) -> Unit
) : RecyclerView.Adapter<PaymentTypesAdapter.Holder>() {

    private var items: MutableList<PaymentTypeExtendedModel> = mutableListOf()

    fun setItems(items: MutableList<PaymentTypeExtendedModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun updateItem(position: Int) = notifyItemChanged(position)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPaymentTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        with(holder.binding) {
            title.text = item.type.name
            selected.isChecked = item.isSelected
            // An unavailable row is half transparent and disabled; a disabled view delivers no
            // clicks, so onClick fires only for available types.
            root.alpha = if (item.isAvailable) 1f else 0.5f
            root.isEnabled = item.isAvailable
            root.setOnClickListener { onClick(item) }
        }
    }

    class Holder(val binding: ItemPaymentTypeBinding) : RecyclerView.ViewHolder(binding.root)
}
