/*
 * Request and body classes for the chat calls; only the request data classes hold values.
 */
package chat

class CartCommentBody
class CartCommentRequest
class ChatFinishBody
data class ChatFinishRequest(val isFinished: Boolean)
class ChatMessageBody
data class ChatMessageRequest(val message: String)
class ChatVoteBody
data class ChatVoteRequest(val vote: Int)
class RocketChat
