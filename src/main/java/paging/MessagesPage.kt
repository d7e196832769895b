package paging

import models.ChatMessage

/** One page of the chat history, newest first. */
data class MessagesPage(val messages: List<ChatMessage>)
