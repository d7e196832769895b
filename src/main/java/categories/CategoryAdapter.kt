/*
 * A ListAdapter for the category strip that also tracks one selected position. setSelectedPosition
 * redraws only the old and new rows and records which way the selection moved. A tap only reports
 * the category id; the position changes only when a caller calls setSelectedPosition.
 */
package categories

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import entity.Category
import ru.obterel.android.databinding.ItemCategoryBinding

/** The category strip: one category selected at a time; a tap hands the category's id on. */
class CategoryAdapter(private val onCategoryClick: (Int) -> Unit) :
    ListAdapter<Category, CategoryAdapter.ViewHolder>(CategoryDiff) {

    /** Which way the selection moved last. */
    enum class ScrollDirection { NEXT, PREVIOUS }

    /**
     * NO_POSITION means nothing is selected; getSelectedCategoryId then returns null through
     * getOrNull.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    private var scrollDirection = ScrollDirection.NEXT

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Returns null for a position past the end of the current list as well.
     */
    fun getSelectedCategoryId(): Int? = currentList.getOrNull(selectedPosition)?.id

    fun getScrollDirection(): ScrollDirection = scrollDirection

    /**
     * Example: moving from 3 to 1 sets PREVIOUS and redraws rows 3 and 1. The first selection,
     * made from NO_POSITION, always counts as NEXT and redraws only the new row.
     */
    fun setSelectedPosition(position: Int) {
        if (position == selectedPosition) return
        val old = selectedPosition
        scrollDirection = if (position >= old) ScrollDirection.NEXT else ScrollDirection.PREVIOUS
        selectedPosition = position
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = getItem(position)
        holder.binding.categoryName.text = category.name
        // The highlight comes only from isSelected, so it depends on the rows notifyItemChanged
        // redraws.
        holder.binding.categoryName.isSelected = position == selectedPosition
        holder.binding.root.setOnClickListener { onCategoryClick(category.id) }
    }

    class ViewHolder(val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    private object CategoryDiff : DiffUtil.ItemCallback<Category>() {
        override fun areItemsTheSame(oldItem: Category, newItem: Category) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Category, newItem: Category) = oldItem == newItem
    }
}
