/*
 * Answers the chat's visibility request at once with Unit, whatever flag is passed and without any
 * network call.
 */
package notifications

import io.reactivex.Single
import javax.inject.Inject
import usecase.UseCase

/**
 * Asked before the chat cancels the pushes of messages it shows; the app keeps no visibility
 * setting of its own, so it answers at once.
 */
class ChangeVisibilityNotificationUseCase @Inject constructor() : UseCase<Unit, Boolean>() {
    override fun build(params: Boolean?): Single<Unit> = Single.just(Unit)
}
