/*
 * Shows the saved addresses through ListAdapter, which diffs each new list in the background and
 * animates only what changed. Rows are matched by address id and rebound when the address is no
 * longer equal; a tap passes the whole address to onClick.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import model.GeoAddress
import ru.obterel.android.databinding.ItemSavedAddressBinding

/** The saved addresses; a tap opens one for editing. */
class SavedAddressesAdapter(private val onClick: (GeoAddress) -> Unit) :
    ListAdapter<GeoAddress, SavedAddressesAdapter.Holder>(Diff) {

    class Holder(val binding: ItemSavedAddressBinding) : RecyclerView.ViewHolder(binding.root)

    private object Diff : DiffUtil.ItemCallback<GeoAddress>() {
        override fun areItemsTheSame(oldItem: GeoAddress, newItem: GeoAddress) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: GeoAddress, newItem: GeoAddress) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSavedAddressBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val address = getItem(position)
        // The title comes from shortText rather than from a single field.
        holder.binding.addressTitle.text = address.shortText()
        // A null city name shows as an empty field.
        holder.binding.addressCity.text = address.cityName.orEmpty()
        holder.binding.root.setOnClickListener { onClick(address) }
    }
}
