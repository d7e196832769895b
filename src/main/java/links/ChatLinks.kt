/*
 * Finds one tappable link in chat text, using Android's Patterns matchers.
 */
package links

import android.util.Patterns

/** The links a chat message's text holds. */
object ChatLinks {
    enum class ChatLinkType { URL, PHONE }

    /** The first web link of [text], else its first phone number, or null. */
    fun firstLink(text: String): android.util.Pair<ChatLinkType, String>? {
        // A URL wins over a phone number: text with a number before a link still returns the link.
        Patterns.WEB_URL.matcher(text).takeIf { it.find() }?.let { return android.util.Pair(ChatLinkType.URL, it.group()) }
        Patterns.PHONE.matcher(text).takeIf { it.find() }?.let { return android.util.Pair(ChatLinkType.PHONE, it.group()) }
        return null
    }
}
