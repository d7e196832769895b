/*
 * Keeps the attached photos of a feedback in its own list and shows them as square thumbnails in a
 * row. The owner adds and removes photos one at a time, so each change animates, or replaces all
 * of them with setPhotos, and reads the ids back with getPhotoIds. The nested decoration spaces
 * the thumbnails apart, and taps go to the optional click listener with the photo's id.
 */
package adapters

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import model.AttachedImage

/** The photos attached to a feedback, in a row; a tap reports the photo's attachment id. */
class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.Holder>() {
    interface PhotoClickListener {
        fun onPhotoClick(uniqueId: Int)
    }

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    /** [spacingDp] between the photos of a row. */
    class SpacingItemDecoration(private val spacingDp: Int, context: Context) : RecyclerView.ItemDecoration() {
        /**
         * Converts dp to pixels once; e.g. 8 dp at a density of 2.5 gives 20 px, and toInt drops
         * any fraction.
         */
        private val spacing = (spacingDp * context.resources.displayMetrics.density).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Only items after the first get a left gap, so the row starts flush; a view no longer
            // in the adapter reports -1 and gets no gap.
            if (parent.getChildAdapterPosition(view) > 0) outRect.left = spacing
        }
    }

    /**
     * Filled by copying from the lists given to setPhotos, so later changes to the caller's list
     * don't reach the adapter.
     */
    private val photos = ArrayList<AttachedImage>()
    private var listener: PhotoClickListener? = null

    fun setOnPhotoClickListener(listener: PhotoClickListener) {
        this.listener = listener
    }

    fun setPhotos(list: List<AttachedImage>) {
        photos.clear()
        photos.addAll(list)
        notifyDataSetChanged()
    }

    fun addPhoto(photo: AttachedImage) {
        photos.add(photo)
        // The new photo always goes last, so only its position is announced.
        notifyItemInserted(photos.size - 1)
    }

    fun removePhoto(id: Int) {
        // Matches by attachment id; an unknown id leaves the list unchanged.
        val index = photos.indexOfFirst { it.id == id }
        if (index >= 0) {
            photos.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun getPhotoIds(): List<Int> = photos.map { it.id }

    override fun getItemCount(): Int = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 64 dp square thumbnails; e.g. 192 px at a density of 3.
        val size = (64 * parent.resources.displayMetrics.density).toInt()
        return Holder(ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val photo = photos[position]
        holder.image.setImageURI(photo.uri)
        // With no listener set, taps are ignored.
        holder.image.setOnClickListener { listener?.onPhotoClick(photo.id) }
    }

    companion object {
        fun newInstance() = PhotoAdapter()
    }
}
