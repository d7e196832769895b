/*
 * Merges the chat's messages with at most one extra state row at adapter position 0, which shifts
 * every message down by one when present. The owner sets the state through showActive, showRating
 * and showClosed, and each call redraws the whole list. The state row is a RatingBar once the chat
 * is finished and a centred text otherwise. Taps leave the adapter two ways: image previews,
 * ratings and finishing go through the listener, and links found in message text go out on the
 * linkClicks stream.
 */
package adapters

import android.util.Pair
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import links.ChatLinks
import models.ChatMessage
import ru.obterel.android.R

/**
 * The chat's messages, newest first, and below the newest one a row for the chat's state: finish
 * the chat while it is active, stars once it is finished, a note once it is closed.
 */
class MessagesAdapter(
    private var messages: List<ChatMessage>,
    private val listener: MessagesAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface MessagesAdapterListener {
        fun showImagePreview(url: String)
        fun onRatingSelected(score: Int)
        fun onChatFinishedChanged(isFinished: Boolean)
    }

    private enum class State { NONE, ACTIVE, FINISHED, CLOSED }

    /**
     * NONE means no state row at all; it is the starting state, and no method returns to it.
     */
    private var state = State.NONE
    /**
     * Read only while FINISHED; a null rating shows as zero stars.
     */
    private var rating: Int? = null
    /**
     * A PublishSubject keeps no history, so link taps made before anyone subscribes to linkClicks
     * are lost.
     */
    private val links = PublishSubject.create<Pair<ChatLinks.ChatLinkType, String>>()

    fun linkClicks(): Observable<Pair<ChatLinks.ChatLinkType, String>> = links

    fun submitList(list: List<ChatMessage>) {
        messages = list
        notifyDataSetChanged()
    }

    fun showActive() = setState(State.ACTIVE, null)

    fun showRating(rating: Int?) = setState(State.FINISHED, rating)

    fun showClosed() = setState(State.CLOSED, null)

    private fun setState(state: State, rating: Int?) {
        this.state = state
        this.rating = rating
        notifyDataSetChanged()
    }

    /**
     * Either 0 or 1, and used both in the item count and to map positions to messages; e.g. with 3
     * messages and an active chat there are 4 rows, and message 0 sits at position 1.
     */
    private val stateRows get() = if (state == State.NONE) 0 else 1

    override fun getItemCount() = messages.size + stateRows

    /**
     * View type 1 is the RatingBar row; every other row, including a state row that is not
     * finished, uses a TextView.
     */
    override fun getItemViewType(position: Int) = if (position < stateRows && state == State.FINISHED) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(if (viewType == 1) RatingBar(parent.context).apply { numStars = 5; stepSize = 1f } else TextView(parent.context).apply {
            // Full width, so that the text's gravity puts the operator's messages left and the user's right.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position < stateRows) {
            when (state) {
                State.FINISHED -> (view as RatingBar).apply {
                    // The listener is cleared before the stored rating is set, so a rebind does
                    // not report a score; the fromUser check below guards the same way.
                    setOnRatingBarChangeListener(null)
                    setRating((this@MessagesAdapter.rating ?: 0).toFloat())
                    setOnRatingBarChangeListener { _, value, fromUser -> if (fromUser) listener.onRatingSelected(value.toInt()) }
                }
                else -> (view as TextView).apply {
                    gravity = Gravity.CENTER
                    setText(if (state == State.CLOSED) R.string.chat_closed else R.string.chat_finish)
                    // The state is read at tap time, not at bind time, so only an active chat
                    // reacts to the tap.
                    setOnClickListener { if (state == State.ACTIVE) listener.onChatFinishedChanged(true) }
                }
            }
            return
        }
        val message = messages[position - stateRows]
        (view as TextView).apply {
            gravity = if (message.isOperator) Gravity.START else Gravity.END
            // A message with null or empty text is shown with the image label.
            text = message.text?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.chat_image)
            setOnClickListener {
                val link = message.text?.let(ChatLinks::firstLink)
                // An attached file takes precedence over a link in the text; a message with
                // neither does nothing when tapped.
                when {
                    message.fileUrl != null -> listener.showImagePreview(message.fileUrl)
                    link != null -> links.onNext(link)
                }
            }
        }
    }
}
