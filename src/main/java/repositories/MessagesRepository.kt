/*
 * Holds the support chat as two streams: messages reaches only current subscribers, and chat
 * replays its last state. Sending a message or a file is followed by refresh, which loads page 0
 * and then the chat state; finishing or voting reloads only the state, and getMessagesPage reloads
 * it for page 0.
 */
package repositories

import chat.ChatFinishRequest
import chat.ChatMessageRequest
import chat.ChatVoteRequest
import disposables.DisposableHolder
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import models.ChatMessage
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import paging.MessagesPage
import response.Chat
import ru.obterel.android.data.net.service.ApiService

/**
 * The support chat over the backend's REST calls. No socket is served: after each send or refresh
 * the repository loads the newest page and the chat's state and pushes them to its subscribers.
 */
@Singleton
class MessagesRepository @Inject constructor(private val api: ApiService) {
    /**
     * A PublishSubject, so a screen subscribing later misses pages pushed before it.
     */
    private val messages = PublishSubject.create<List<ChatMessage>>()
    private val chat = BehaviorSubject.create<Chat>()
    private val subscriptionHolder = DisposableHolder()

    /** New messages, on the main thread. */
    fun subscribeToMessages(observer: Observer<List<ChatMessage>>) =
        messages.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)

    /** The chat's state, the last one first, on the main thread. */
    fun subscribeToChat(observer: Observer<Chat>) = chat.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)

    /** The refresh in flight. */
    fun getSubscriptionHolder() = subscriptionHolder

    /** The [page]th page of the history, newest first; the first page also refreshes the chat's state. */
    fun getMessagesPage(page: Int): Single<MessagesPage> =
        api.getMessages(PAGE_SIZE, page * PAGE_SIZE).map { MessagesPage(it.messages) }
            .doOnSuccess { if (page == 0) refreshChat() }

    /** Loads the newest page and the chat's state and pushes them to the subscribers. */
    fun refresh() {
        // Errors are dropped, so a failed refresh pushes nothing; the chat state is reloaded only
        // after the messages arrive.
        subscriptionHolder.set(
            api.getMessages(PAGE_SIZE, 0).subscribeOn(Schedulers.io())
                .subscribe({ messages.onNext(it.messages); refreshChat() }, {})
        )
    }

    private fun refreshChat() {
        // Only a non-null chat is pushed, so the last state stays when the reply has none; errors
        // are dropped.
        api.getOpenedChat().subscribeOn(Schedulers.io()).subscribe({ it.chat?.let(chat::onNext) }, {})
    }

    /**
     * refresh runs only on success and on its own subscription, so the returned Single does not
     * wait for it.
     */
    fun sendMessage(text: String): Single<Boolean> =
        api.chatSendMessage(ChatMessageRequest(text)).map { it.success }.doOnSuccess { refresh() }

    fun sendFile(data: ByteArray): Single<Boolean> = api.chatSendFile(
        RequestBody.create(MediaType.parse("application/json"), "{}"),
        MultipartBody.Part.createFormData("file", "image.png", RequestBody.create(MediaType.parse("image/*"), data))
    ).map { it.success }.doOnSuccess { refresh() }

    fun finish(isFinished: Boolean): Single<Boolean> =
        api.chatFinish(ChatFinishRequest(isFinished)).map { it.success }.doOnSuccess { refreshChat() }

    fun vote(vote: Int): Single<Boolean> = api.chatVote(ChatVoteRequest(vote)).map { it.success }.doOnSuccess { refreshChat() }

    /** Whether the support channel takes messages now. */
    fun isChannelOpen(): Single<Boolean> = api.getStatusChannelChat().map { it.success }

    /**
     * Page n starts at offset n times 20: page 1 covers messages 20 to 39.
     */
    companion object {
        const val PAGE_SIZE = 20
    }
}
