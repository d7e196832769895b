/*
 * Binds each restaurant's info into an inflated item layout and hands phone taps to an optional
 * listener. The departments are replaced as a whole through the property setter, which redraws
 * every row. The listener can be set or changed at any time, because the click handler reads it
 * only when tapped.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import model.DepartmentInfoModel
import ru.obterel.android.databinding.ItemDepartmentBinding

/** The restaurants list: name, address, hours, and a call button for those with a phone. */
class DepartmentsAdapter(departments: List<DepartmentInfoModel>) : RecyclerView.Adapter<DepartmentsAdapter.Holder>() {

    interface PhoneListener {
        fun onPhoneClick(phoneNumber: String)
    }

    /**
     * When null, a tap on the call button does nothing.
     */
    var phoneListener: PhoneListener? = null

    var departments: List<DepartmentInfoModel> = departments
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(val binding: ItemDepartmentBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemDepartmentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = departments.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val department = departments[position]
        with(holder.binding) {
            departmentName.text = department.name
            departmentAddress.text = department.address
            // Each workTime entry takes its own line; an empty list leaves the field blank.
            departmentWorkTime.text = department.workTime.joinToString("\n")
            val phone = department.phone.number
            // Hidden for a null, empty or whitespace-only number, so the handler below only fires
            // for a number with content.
            departmentCall.visibility = if (phone.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
            departmentCall.setOnClickListener { phone?.let { phoneListener?.onPhoneClick(it) } }
        }
    }
}
