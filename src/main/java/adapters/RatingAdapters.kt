/*
 * Two adapters for rating an order: one shows dishes with up to five whole stars each, the other
 * shows the reasons as checkboxes. Both bind in the same order: drop the old listener, set the
 * stored value, then attach a new listener. That order keeps a value set during binding from
 * reaching the callbacks. Neither adapter changes its items itself; the owner receives each change
 * and decides what to store and when to call setItems.
 */
package adapters

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entity.Order
import rating.RatingItem

/** Dishes (or components) with their stars; a change goes to [onScore] with the row's position. */
open class DishAdapter(private val onScore: (Float, Int) -> Unit) : RecyclerView.Adapter<DishAdapter.ViewHolder>() {
    private var items: List<RatingItem> = emptyList()

    class ViewHolder(root: LinearLayout, val title: TextView, val stars: RatingBar) : RecyclerView.ViewHolder(root)

    fun setItems(items: List<RatingItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val title = TextView(parent.context)
        val stars = RatingBar(parent.context).apply {
            numStars = 5
            // A step of 1 keeps ratings to whole stars, from 0 to 5.
            stepSize = 1f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        root.addView(title)
        root.addView(stars)
        return ViewHolder(root, title, stars)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.stars.onRatingBarChangeListener = null
        holder.stars.rating = item.rating
        // The position is read when the stars change rather than at bind time, so it stays correct
        // after rows move; it is -1 if the row has left the adapter. Every change is reported, not
        // only the user's.
        holder.stars.setOnRatingBarChangeListener { _, rating, _ -> onScore(rating, holder.bindingAdapterPosition) }
    }
}

/** The reasons to tick for the order's rating; a change goes to [onCheck] with the option's id. */
class DetailsAdapter(private val onCheck: (Boolean, Int) -> Unit) : RecyclerView.Adapter<DetailsAdapter.ViewHolder>() {
    private var items: List<Order.RatingOption> = emptyList()

    class ViewHolder(val box: CheckBox) : RecyclerView.ViewHolder(box)

    fun setItems(items: List<Order.RatingOption>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(CheckBox(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = items[position]
        // Without this, setting isChecked below on a recycled box would fire the previous option's
        // listener.
        holder.box.setOnCheckedChangeListener(null)
        holder.box.text = option.title
        holder.box.isChecked = option.isChecked
        // Reports the option's id, not its position, so the receiver doesn't have to map rows back
        // to options.
        holder.box.setOnCheckedChangeListener { _, isChecked -> onCheck(isChecked, option.id) }
    }
}
