/*
 * Shows one tile per story with its title and reports a tap by the story's id to a listener that
 * can be set at any time. setStories replaces the list and rebinds every tile.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import model.Story
import ru.obterel.android.databinding.ItemStoryBinding

/** The stories strip of the home screen: one tile a story; a tap hands the story's id on. */
class StoriesAdapter : RecyclerView.Adapter<StoriesAdapter.ViewHolder>() {
    private var stories: List<Story> = emptyList()
    /**
     * A no-op until a listener is set, so taps that come earlier are dropped.
     */
    private var onStoryClick: (Int) -> Unit = {}

    fun setStories(stories: List<Story>) {
        this.stories = stories
        notifyDataSetChanged()
    }

    fun setOnStoryClickListener(listener: (Int) -> Unit) {
        onStoryClick = listener
    }

    override fun getItemCount() = stories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemStoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val story = stories[position]
        holder.binding.storyTitle.text = story.title
        // The field is read at tap time, so a listener set after binding still gets the id.
        holder.binding.root.setOnClickListener { onStoryClick(story.id) }
    }

    class ViewHolder(val binding: ItemStoryBinding) : RecyclerView.ViewHolder(binding.root)
}
