/*
 * Holds one message of the support chat, from the user or an operator, with its text or file.
 */
package models

/** A message of the support chat; [createdAt] in milliseconds. */
data class ChatMessage(
    val id: String = "",
    val text: String? = null,
    val fileUrl: String? = null,
    val isOperator: Boolean = false,
    val createdAt: Long = 0,
    val isRead: Boolean = true
) {
    /**
     * Returns createdAt, in milliseconds.
     */
    fun getTimestamp(): Long = createdAt
}
