/*
 * Shows the auth types as tappable text tiles, each highlighted by its item's selected flag. The
 * owner fills the list with setTypes and hears about taps through onSelect. After a tap the
 * adapter rebinds only that row, and unselect lets the owner rebind the row chosen before, so a
 * change of choice redraws only the rows involved.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import auth.AuthType
import items.AuthTypeItem
import ru.obterel.android.R

/** The auth types as choosable tiles; a tap hands the item to [onSelect] and redraws it. */
class AuthTypeAdapter(private val onSelect: (AuthTypeItem) -> Unit) : RecyclerView.Adapter<AuthTypeAdapter.Holder>() {
    private var types: List<AuthTypeItem> = emptyList()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setTypes(types: List<AuthTypeItem>) {
        this.types = types
        notifyDataSetChanged()
    }

    /**
     * Finds the row by id, not by instance; if no row matches, nothing is redrawn.
     */
    fun unselect(item: AuthTypeItem?) {
        val position = types.indexOfFirst { it.id == item?.id }
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = types.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_auth_type, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = types[position]
        holder.text.setText(nameOf(item.type))
        holder.text.isSelected = item.selected
        // The row is rebound from types after onSelect returns, so the new highlight shows only if
        // the callback has already updated the item's selected flag.
        holder.text.setOnClickListener {
            onSelect(item)
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    /**
     * A when over the enum used as a value must cover every AuthType, so a new type will not
     * compile until it gets a label here.
     */
    private fun nameOf(type: AuthType): Int = when (type) {
        AuthType.SMS -> R.string.login_type_sms
        AuthType.Call -> R.string.login_type_call
        AuthType.WhatsAppSms -> R.string.login_type_whatsapp_sms
        AuthType.WhatsApp -> R.string.login_type_whatsapp
        AuthType.Telegram -> R.string.login_type_telegram
        AuthType.Sbp -> R.string.login_type_sbp
    }
}
