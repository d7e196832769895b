/*
 * Builds the cart screen's rows: CartItemDelegate inflates and binds a cart line and sends the +,
 * − and row taps to its Listener, CartFooterDelegate shows promo entries as plain text, and
 * PromoAdapter lays out promo cards in a list. The delegates keep no per-row state; everything a
 * click needs is captured when the row is bound.
 */
package delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entity.CatalogModifier
import models.CartItem
import promo.PromoEventModel
import ru.obterel.android.view.component.PromoEventCard
import ru.obterel.android.R
import ru.obterel.android.model.ItemInfo
import util.PriceFormatter

/** A cart line: name, count with −/+, sum. */
class CartItemDelegate(private val listener: Listener) {
    interface Listener {
        fun onAddClick(itemId: Int, mods: List<CatalogModifier>)
        fun onRemoveClick(itemId: Int, mods: List<CatalogModifier>)
        fun onItemClick(itemId: Int, mods: List<ItemInfo>)
    }

    fun create(parent: ViewGroup): View = LayoutInflater.from(parent.context).inflate(R.layout.item_cart_line, parent, false)

    fun bind(view: View, item: CartItem) {
        // Modifiers converted to the catalog form, with the line's count of each as its quantity,
        // for the + and − calls.
        val mods = item.modifiers.map { CatalogModifier(id = it.id, name = it.name, price = it.price, groupId = it.groupId, quantity = it.count) }
        val names = item.modifiers.joinToString(", ") { it.name }
        // Modifier names follow in parentheses: Pizza with Cheese and Bacon shows as "Pizza
        // (Cheese, Bacon)"; without modifiers only the name shows.
        view.findViewById<TextView>(R.id.cartItemName).text = if (names.isEmpty()) item.name else "${item.name} ($names)"
        view.findViewById<TextView>(R.id.cartItemCount).text = item.count.toString()
        view.findViewById<TextView>(R.id.cartItemSum).text = PriceFormatter.format(item.sum)
        // setOnClickListener replaces the previous listener, so a recycled view only calls back
        // for its current item.
        view.findViewById<View>(R.id.cartItemPlus).setOnClickListener { listener.onAddClick(item.id, mods) }
        view.findViewById<View>(R.id.cartItemMinus).setOnClickListener { listener.onRemoveClick(item.id, mods) }
        // A tap on the row passes productId, not the cart line's id, with the modifiers as
        // ItemInfo.
        view.setOnClickListener { listener.onItemClick(item.productId, item.modifiers.map { ItemInfo(it.id, it.name, it.count) }) }
    }
}

/** A row above the lines: the cart's list shows none. */
class CartHeaderDelegate

/** A gift or dish of an active promo, below the lines. */
class CartFooterDelegate {
    fun create(parent: ViewGroup): View = TextView(parent.context).apply { setPadding(0, 16, 0, 16) }

    /**
     * A PromoEventModel.Item shows its name marked as a gift; anything else shows its toString.
     */
    fun bind(view: View, item: Any) {
        (view as TextView).text = (item as? PromoEventModel.Item)?.let { "${it.name} — подарок" } ?: item.toString()
    }
}

/** The cart's promo events as [PromoEventCard]s: tapping one shows it, its activate prompt applies it. */
class PromoAdapter(
    private val onShow: (PromoEventModel) -> Unit,
    private val onActivate: (PromoEventModel) -> Unit,
    private val screenWidth: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<PromoEventModel> = mutableListOf()

    /**
     * Keeps the given list itself and redraws every card.
     */
    fun updateItems(list: MutableList<PromoEventModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(PromoEventCard(parent.context, null).apply {
            // Each card is 80% of screenWidth wide: 1080 px gives 864 px.
            layoutParams = ViewGroup.LayoutParams((screenWidth * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val promo = items[position]
        val card = holder.itemView as PromoEventCard
        card.setModel(promo)
        // Set on every bind so the card's callbacks point at the promo at its current position;
        // onSelect shows it and onUnselect activates it.
        card.setOnSelectGiftClickListener(object : PromoEventCard.SelectGiftListener {
            override fun onSelect() = onShow(promo)
            override fun onUnselect() = onActivate(promo)
        })
    }
}
