/*
 * Turns a left swipe on a list row into a call to onItemSwiped with the row's position. Dragging
 * is not offered.
 */
package swipe

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** A row swiped to the left is handed to [onItemSwiped]. */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    abstract fun onItemSwiped(position: Int)

    /**
     * Returns false because no drag directions are enabled (the 0 passed to SimpleCallback). Rows
     * are never moved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * bindingAdapterPosition can be NO_POSITION (-1) if the row is already being removed.
     * onItemSwiped receives that value as is.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = onItemSwiped(viewHolder.bindingAdapterPosition)
}
