/*
 * Drives a chat screen. It loads messages page by page through a use case, merges them with
 * messages pushed live from the repository, and hands the combined list to the view. Each newly
 * merged message also clears any push notification that the cache maps to its id. The paging state
 * (page, loading, endReached) keeps loadMore from doing anything until the first refresh from
 * onFirstViewAttach succeeds, and stops paging once a page shorter than 20 arrives. Sending text,
 * sending files, voting and finishing the chat are each one use-case call that toggles an
 * indicator and reports errors.
 */
package ru.obterel.android.presenter

import views.MessagesView
import chat.FinishChatUseCase
import chat.GetMessagesPageUseCase
import chat.GetStatusChannelChatUseCase
import chat.SendFileUseCase
import chat.SendMessageUseCase
import chat.SetUnreadMessageCountUseCase
import chat.VoteUseCase
import notifications.ChangeVisibilityNotificationUseCase
import messages.ExistUnreadMessagesUseCase
import paging.MessagesPage
import response.Chat
import models.ChatMessage
import repositories.MessagesRepository
import android.app.NotificationManager
import android.content.Context
import parsing.NumberParser
import usecase.UseCaseCallback
import logging.ErrorLogger
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import ru.obterel.android.data.cache.AppCache
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@InjectViewState
class MessagesPresenter @Inject constructor(
    context: Context,
    private val cache: AppCache,
    private val repository: MessagesRepository,
    private val useCase: GetMessagesPageUseCase,
    private val sendFileUseCase: SendFileUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val voteUseCase: VoteUseCase,
    private val finishUseCase: FinishChatUseCase,
    private val setUnreadMessageCountUseCase: SetUnreadMessageCountUseCase,
    private val changeVisibilityNotificationUseCase: ChangeVisibilityNotificationUseCase,
    private val existUnreadMessagesUseCase: ExistUnreadMessagesUseCase,
    private val getStatusChannelChatUseCase: GetStatusChannelChatUseCase
) : BasePresenter<MessagesView>() {

    companion object {
        private val ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1)
    }

    /**
     * Obtained once at construction. It is used to cancel push notifications by a fixed tag plus
     * the id the cache stores for a message.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Starts true, so loadMore does nothing until the first refresh callback sets it to false.
     */
    private var loading = true

    /**
     * Zero-based page index passed to the use case. It is incremented only after a page loads
     * successfully.
     */
    private var page = 0
    private var endReached = false

    /**
     * The one list shared by paging and the live subscription. showMessages always receives this
     * whole list, not just the latest batch.
     */
    private val messages = mutableListOf<ChatMessage>()

    /**
     * An empty first page means there is no chat history, so the view shows its content state
     * instead of a list. Otherwise the batch is merged, the full list is redrawn, and push
     * notifications whose cached entry still exists are cancelled.
     */
    private fun renderMessages(all: List<ChatMessage>, isScrollEnd: Boolean) {
        if (page == 0 && all.isEmpty()) {
            viewState.showContent()
        } else {
            addAllMessages(all)
            viewState.showMessages(messages, isScrollEnd)
            all.forEach { message ->
                cache.getPushCacheValue(message.id)?.let { tag ->
                    notificationManager.cancel("ru.obterel.android.push.TAG", tag)
                    cache.removePushEntry(message.id)
                }
            }
        }
    }

    // Keeps the list ordered from newest to oldest; returns false if the message is already present
    private fun insertMessage(message: ChatMessage): Boolean {
        val existing = messages.firstOrNull { it.id == message.id }

        if (existing == null) {
            // A live or paged message that is now on screen no longer needs its push notification.
            // The cache entry is removed so the notification is not cancelled a second time.
            val tag = cache.getPushCacheValue(message.id)

            if (tag != null) {
                notificationManager.cancel("ru.obterel.android.push.TAG", tag)
                cache.removePushEntry(message.id)
            }

            // New messages go before the first older one. For example, with timestamps [30, 20,
            // 10], a 25 lands at index 1. A message with a timestamp equal to an existing one goes
            // after it.
            for (i in messages.indices) {
                if (message.getTimestamp() > messages[i].getTimestamp()) {
                    messages.add(i, message)
                    return true
                }
            }

            // Older than every message in the list, or the list is empty, so it goes at the end.
            messages.add(message)
            return true
        }

        return false
    }

    /**
     * Returns true if at least one message was new. The live subscription uses this as its
     * scroll-to-end flag.
     */
    private fun addAllMessages(messages: List<ChatMessage>): Boolean {
        var added = false

        for (each in messages) {
            // insertMessage is evaluated before the or. Writing `added || insertMessage(each)`
            // would stop inserting messages after the first success.
            added = insertMessage(each) || added
        }

        return added
    }

    /**
     * Once the visibility use case succeeds, the view cancels unread notifications for exactly
     * these messages. Failures are ignored.
     */
    private fun notifyVisibleMessages(list: List<ChatMessage>) {
        changeVisibilityNotificationUseCase.execute(object : UseCaseCallback<Unit> {
            override fun onSuccess(t: Unit) {
                viewState.cancelUnreadNotifications(list)
            }

            override fun onError(e: Throwable) {
            }

        }, false)
    }

    private fun checkUnreadAndNotify(messages: List<ChatMessage>) {
        // The callback holds both this batch and the presenter, so it can filter the batch when
        // the use case answers.
        existUnreadMessagesUseCase.execute(UnreadMessagesCheck(messages, this), null)
    }

    private fun loadNextPage() {
        // Refuses to overlap with a running load or to ask for pages past the end.
        if (!loading && !endReached) {
            loading = true

            viewState.setLoadMoreVisible(true)

            useCase.execute(
                object : UseCaseCallback<MessagesPage> {
                    override fun onSuccess(messagesPage: MessagesPage) {
                        // A full page of 20 means more may exist. For example, 20 results keep
                        // paging on, while 7 results mark the end.
                        endReached = messagesPage.messages.size < 20
                        viewState.setLoadMoreVisible(false)
                        viewState.setProgressVisible(false)

                        renderMessages(messagesPage.messages, false)
                        checkUnreadAndNotify(messagesPage.messages)

                        // The page counter advances only after rendering, so a failed request
                        // retries the same page on the next loadMore.
                        page++
                        loading = false
                    }

                    override fun onError(e: Throwable) {
                        loading = false

                        ErrorLogger.logError(e)
                        viewState.setLoadMoreVisible(false)
                        viewState.setProgressVisible(false)
                    }
                }, page)
        }
    }

    private fun resetUnreadCount() {
        // Sets the server-side unread count to 0. The result is ignored.
        setUnreadMessageCountUseCase.execute(EmptyUnreadCountCallback(), 0)
    }

    private var cachedStatus: Boolean? = null

    fun showChannelStatus() {
        // Only the first result, or the fallback, is fetched. Later calls reuse it without another
        // request.
        if (cachedStatus != null) {
            viewState.setSendEnabled(cachedStatus!!)
        } else {
            getStatusChannelChatUseCase.execute(object : UseCaseCallback<Boolean> {
                override fun onSuccess(t: Boolean) {
                    cachedStatus = t
                    viewState.setSendEnabled(t)
                }

                override fun onError(e: Throwable) {
                    e.message?.let {
                        // Errors whose message is purely numeric are not shown, and errors with a
                        // null message are not shown either. Sending is still disabled in both
                        // cases.
                        if (!NumberParser.isNumeric(it)) {
                            viewState.showError(e)
                        }
                    }

                    // Caching false means a failed check is not retried while this presenter
                    // lives.
                    cachedStatus = false
                    viewState.setSendEnabled(false)
                }
            }, null)
        }
    }

    override fun attachView(view: MessagesView) {
        super.attachView(view)
        // Runs on every attach, not only the first, so opening the screen always clears the unread
        // count.
        resetUnreadCount()
    }

    override fun onDestroy() {
        // Releases the repository's live subscriptions before the base presenter is torn down.
        disposeSubscriptions()
        super.onDestroy()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.setProgressVisible(true)
        refreshMessages()

        // Live messages are merged into the same list as the paged ones. insertMessage's id check
        // drops duplicates between the two sources.
        val messagesSubscription = object : Observer<List<ChatMessage>> {
            override fun onNext(newMessages: List<ChatMessage>) {
                val isScrollDown = addAllMessages(newMessages)
                viewState.showMessages(messages, isScrollDown)
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }

            override fun onSubscribe(d: Disposable) {
                // Registering with the inherited compositeDisposable ties the subscription to the
                // presenter's lifetime.
                compositeDisposable.add(d)
            }
        }

        repository.subscribeToMessages(messagesSubscription)

        val chatSubscription = object : Observer<Chat> {
            override fun onNext(chat: Chat) {
                viewState.showChat(chat)
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }
        }

        repository.subscribeToChat(chatSubscription)
    }

    fun disposeSubscriptions() {
        // Disposes the repository's subscription, if the holder has one.
        repository.getSubscriptionHolder().disposable()?.dispose()
    }

    fun loadMore() = loadNextPage()

    fun refreshMessages() {
        // Restarts from the first page but keeps the current list. Messages reloaded by id are not
        // inserted again.
        page = 0
        viewState.setProgressVisible(true)

        useCase.execute(
            object : UseCaseCallback<MessagesPage> {
                override fun onSuccess(messagesPage: MessagesPage) {
                    endReached = messagesPage.messages.size < 20

                    // The load-more control stays visible only if a full page suggests more
                    // history exists.
                    viewState.setLoadMoreVisible(!endReached)
                    viewState.setProgressVisible(false)

                    // In this path the unread check starts before rendering. In loadNextPage it
                    // runs after.
                    checkUnreadAndNotify(messagesPage.messages)
                    renderMessages(messagesPage.messages, true)

                    page++
                    loading = false
                }

                override fun onError(e: Throwable) {
                    loading = false

                    ErrorLogger.logError(e)
                    viewState.setProgressVisible(false)
                    viewState.showRefreshError()
                }
            }, page)
    }

    fun finishChat(isFinished: Boolean) {
        viewState.setProgressVisible(true)

        finishUseCase.execute(
            object : UseCaseCallback<Boolean> {
                override fun onSuccess(res: Boolean) {
                    viewState.setProgressVisible(false)
                }

                override fun onError(e: Throwable) {
                    viewState.showError(e)
                    viewState.setProgressVisible(false)
                }
            }, isFinished)
    }

    fun sendFile(data: ByteArray, filename: String?) {
        // Only the byte data reaches the use case. The filename is printed to standard output.
        println(filename)
        viewState.setProgressVisible(true)

        sendFileUseCase.execute(
            object : UseCaseCallback<Boolean> {
                override fun onSuccess(res: Boolean) {
                    viewState.setProgressVisible(false)
                }

                override fun onError(e: Throwable) {
                    viewState.showError(e)
                    viewState.setProgressVisible(false)
                }
            }, data)
    }

    fun sendMessage(message: String) {
        // Uses the chat input's own loading state instead of the screen progress. On success,
        // clear() resets the view's input.
        viewState.setChatLoading(true)

        sendMessageUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(res: Boolean) {
                viewState.setChatLoading(false)
                viewState.clear()
            }

            override fun onError(e: Throwable) {
                viewState.setChatLoading(false)
                viewState.showError(e)
            }
        }, message)
    }

    fun vote(vote: Int) {
        viewState.setProgressVisible(true)

        voteUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(res: Boolean) {
                viewState.setProgressVisible(false)
            }

            override fun onError(e: Throwable) {
                viewState.setProgressVisible(false)
                viewState.showError(e)
            }
        }, vote)
    }

    /**
     * Used where the unread-count reset result is not needed.
     */
    private class EmptyUnreadCountCallback : UseCaseCallback<Boolean> {

        override fun onSuccess(t: Boolean) {

        }

        override fun onError(e: Throwable) {

        }
    }

    private class UnreadMessagesCheck(
        private val messages: List<ChatMessage>,
        private val presenter: MessagesPresenter
    ) : UseCaseCallback<Boolean> {

        /**
         * The notifications are cleared only when the use case reports unread messages and this
         * batch actually contains some with isRead false.
         */
        override fun onSuccess(exist: Boolean) {
            val list = mutableListOf<ChatMessage>()

            for (message in messages) {
                if (!message.isRead) {
                    list.add(message)
                }
            }

            if (exist && list.isNotEmpty()) {
                presenter.notifyVisibleMessages(list)
            }
        }

        override fun onError(error: Throwable) {

        }
    }
}
