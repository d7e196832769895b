/*
 * Reads the cached unread count when subscribed and answers true for one or more, so 0 gives
 * false.
 */
package messages

import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import usecase.UseCase

/** Whether the support chat holds messages the user has not read. */
class ExistUnreadMessagesUseCase @Inject constructor(private val cache: AppCache) : UseCase<Boolean, Unit>() {
    override fun build(params: Unit?): Single<Boolean> = Single.fromCallable { cache.getUnreadMessageCount() > 0 }
}
