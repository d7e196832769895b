package entity

/** A feedback entry: its [type], the sender's [name] when given, the [message] and the attachment ids. */
data class Feedback(val type: Int, val name: String?, val message: String, val attachments: List<Int>)
