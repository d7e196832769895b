/*
 * Lists the saved cards as radio rows, each with a delete button, and forwards both kinds of tap
 * to the Listener. The checked state comes only from each card's isDefault flag. After a choice or
 * a deletion, the owner must pass the new list to updateCards before the rows show it.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import model.User
import ru.obterel.android.R

/** The user's saved cards, the default one checked; a row's tap chooses it, its delete button forgets it. */
class CardsAdapter(cards: List<User.Card>, private val listener: Listener) : RecyclerView.Adapter<CardsAdapter.Holder>() {
    interface Listener {
        fun onCardClick(model: User.Card)
        fun onCardDelete(model: User.Card)
    }

    private var cards: List<User.Card> = cards

    fun updateCards(cards: List<User.Card>) {
        this.cards = cards
        notifyDataSetChanged()
    }

    override fun getItemCount() = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_saved_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val card = cards[position]
        // A null mask is shown as an empty string rather than the text "null".
        holder.card.text = holder.itemView.context.getString(R.string.saved_cards_card, card.paymentSystem(), card.mask.orEmpty())
        holder.card.isChecked = card.isDefault
        // A RadioButton checks itself when tapped, so the row shows checked at once, before
        // updateCards brings the new default.
        holder.card.setOnClickListener { listener.onCardClick(card) }
        holder.delete.setOnClickListener { listener.onCardDelete(card) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val card: RadioButton = view.findViewById(R.id.cardRadio)
        val delete: View = view.findViewById(R.id.deleteButton)
    }
}
