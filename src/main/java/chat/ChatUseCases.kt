/*
 * Use cases over MessagesRepository, plus one that stores the unread count in the cache. Each
 * replaces a null parameter with a default instead of failing. The defaults are page 0, an empty
 * message, an empty byte array, finished as true, vote 0 and a count of 0.
 */
package chat

import io.reactivex.Single
import javax.inject.Inject
import paging.MessagesPage
import repositories.MessagesRepository
import ru.obterel.android.data.cache.AppCache
import usecase.UseCase

/** The [params]th page of the chat history (GET user/getMessages). */
class GetMessagesPageUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<MessagesPage, Int>() {
    /**
     * Without a page number the first page, 0, is loaded.
     */
    override fun build(params: Int?): Single<MessagesPage> = repository.getMessagesPage(params ?: 0)
}

/** POST chat/sendMessage. */
class SendMessageUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<Boolean, String>() {
    /**
     * A null message is sent as an empty string.
     */
    override fun build(params: String?): Single<Boolean> = repository.sendMessage(params.orEmpty())
}

/** POST chat/sendFile with an image. */
class SendFileUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<Boolean, ByteArray>() {
    /**
     * A null image is sent as an empty byte array.
     */
    override fun build(params: ByteArray?): Single<Boolean> = repository.sendFile(params ?: ByteArray(0))
}

/** POST chat/finish. */
class FinishChatUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<Boolean, Boolean>() {
    /**
     * A null argument is sent as true.
     */
    override fun build(params: Boolean?): Single<Boolean> = repository.finish(params ?: true)
}

/** POST chat/vote: the user's stars for the operator. */
class VoteUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<Boolean, Int>() {
    /**
     * A null vote is sent as 0.
     */
    override fun build(params: Int?): Single<Boolean> = repository.vote(params ?: 0)
}

/** POST chat/getStatusChannelChat: whether the channel takes messages. */
class GetStatusChannelChatUseCase @Inject constructor(private val repository: MessagesRepository) : UseCase<Boolean, Unit>() {
    override fun build(params: Unit?): Single<Boolean> = repository.isChannelOpen()
}

/** Keeps the count of unread chat messages (the drawer's mark); the backend has no call for it. */
class SetUnreadMessageCountUseCase @Inject constructor(private val cache: AppCache) : UseCase<Boolean, Int>() {
    /**
     * fromCallable puts off the cache write until subscription, and the Single always answers
     * true.
     */
    override fun build(params: Int?): Single<Boolean> = Single.fromCallable { cache.setUnreadMessageCount(params ?: 0); true }
}
