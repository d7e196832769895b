/*
 * Shows each bonus rule's text in a plain TextView built in code; setItems replaces the list and
 * redraws every row.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entity.BonusProgram

/** The bonus program's rules, one text line each. */
class BonusRulesAdapter : RecyclerView.Adapter<BonusRulesAdapter.Holder>() {
    private var items: List<BonusProgram.Rule> = emptyList()

    fun setItems(rules: List<BonusProgram.Rule>) {
        items = rules
        notifyDataSetChanged()
    }

    /**
     * The TextView gets no layout params, so the layout manager's default params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].text
    }

    override fun getItemCount() = items.size

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
}
