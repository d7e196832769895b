/*
 * Shows each bank in the list as a padded text row and passes the tapped member to onClick;
 * setItems replaces the list and redraws every row.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sbp.SbpMember

/** The banks of the fast payment system, one row each. */
class SbpMemberAdapter(private val onClick: (SbpMember) -> Unit) : RecyclerView.Adapter<SbpMemberAdapter.Holder>() {
    private var items: List<SbpMember> = emptyList()

    fun setItems(items: List<SbpMember>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Padding is in raw pixels.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.text = item.bankName
        holder.view.setOnClickListener { onClick(item) }
    }

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)
}
