/*
 * Shows a list of cities and marks the one whose id equals selectedId; a tap reports the city's id
 * through onClick. The items and the selection are set separately, and a change to either redraws
 * every row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import models.City
import ru.obterel.android.databinding.ItemCityBinding

/** The cities of the city list; the selected one is checked. */
class CityAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<CityAdapter.Holder>() {
    private var items: List<City> = emptyList()
    /**
     * Starts at -1, so no city is marked before setSelectedCityId unless a city has that id.
     */
    private var selectedId = -1

    class Holder(val binding: ItemCityBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(cities: List<City>) {
        items = cities
        notifyDataSetChanged()
    }

    fun setSelectedCityId(cityId: Int) {
        selectedId = cityId
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCityBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val city = items[position]
        holder.binding.cityName.text = city.name
        holder.binding.cityName.isSelected = city.id == selectedId
        holder.binding.root.setOnClickListener { onClick(city.id) }
    }
}
