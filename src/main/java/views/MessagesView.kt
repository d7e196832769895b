/*
 * Declares the support chat's contract, and a view state that imports the mvp strategy objects
 * under their plain names. Loading flags, the message list, the chat, the content and the send and
 * load-more states are kept with AddToEndSingle. Errors, clearing, cancelling notifications and
 * refresh errors run once with OneExecution.
 */
package views

import models.ChatMessage
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution
import response.Chat

/** The support chat. */
interface MessagesView : MvpView {
    fun setChatLoading(isShow: Boolean)
    /**
     * Overloaded with showError(e) below. Both run once.
     */
    fun showError()
    fun showError(e: Throwable)
    fun clear()
    /**
     * The scroll choice travels with the list, so a recorded list carries the scroll flag it was
     * sent with.
     */
    fun showMessages(list: List<ChatMessage>, isScrollStart: Boolean)
    /**
     * Takes the unread messages whose notifications the view should cancel. It runs once and is
     * not kept.
     */
    fun cancelUnreadNotifications(unreadMessages: List<ChatMessage>)
    fun showContent()
    fun setProgressVisible(value: Boolean)
    fun setShimmerLoading(value: Boolean)
    fun setSendEnabled(isEnable: Boolean)
    fun showChat(chat: Chat)
    fun setLoadMoreVisible(value: Boolean)
    fun showRefreshError()
}

/**
 * Overloads need distinct tags, which is why showError(e) is tagged showErrorMessage.
 */
class MessagesViewState : CommandViewState<MessagesView>(), MessagesView {
    override fun setChatLoading(isShow: Boolean) = command("setChatLoading", AddToEndSingle) { it.setChatLoading(isShow) }
    override fun showError() = command("showError", OneExecution) { it.showError() }
    /**
     * Tagged showErrorMessage, so the two showError overloads never share a tag.
     */
    override fun showError(e: Throwable) = command("showErrorMessage", OneExecution) { it.showError(e) }
    override fun clear() = command("clear", OneExecution) { it.clear() }
    override fun showMessages(list: List<ChatMessage>, isScrollStart: Boolean) =
        command("showMessages", AddToEndSingle) { it.showMessages(list, isScrollStart) }
    override fun cancelUnreadNotifications(unreadMessages: List<ChatMessage>) =
        command("cancelUnreadNotifications", OneExecution) { it.cancelUnreadNotifications(unreadMessages) }
    /**
     * Takes no argument, so once recorded it stays recorded. Nothing in this interface reverses it
     * under the same tag.
     */
    override fun showContent() = command("showContent", AddToEndSingle) { it.showContent() }
    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", AddToEndSingle) { it.setProgressVisible(value) }
    override fun setShimmerLoading(value: Boolean) = command("setShimmerLoading", AddToEndSingle) { it.setShimmerLoading(value) }
    override fun setSendEnabled(isEnable: Boolean) = command("setSendEnabled", AddToEndSingle) { it.setSendEnabled(isEnable) }
    override fun showChat(chat: Chat) = command("showChat", AddToEndSingle) { it.showChat(chat) }
    override fun setLoadMoreVisible(value: Boolean) = command("setLoadMoreVisible", AddToEndSingle) { it.setLoadMoreVisible(value) }
    override fun showRefreshError() = command("showRefreshError", OneExecution) { it.showRefreshError() }
}
