/*
 * Fetches the profile, then writes it to AppCache and pushes an Authorized state to
 * UserStateSubject before returning it to the caller.
 */
package user

import io.reactivex.Single
import javax.inject.Inject
import model.User
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import state.UserState
import usecase.UseCase

/** Loads the profile and keeps it as the cached and current user. */
class GetUserFromRemoteUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache,
    private val userState: UserStateSubject
) : UseCase<User, Unit>() {
    /**
     * Runs only on success. A failed request leaves the cache and the user state as they were.
     */
    override fun build(params: Unit?): Single<User> = api.getProfile().doOnSuccess {
        // The cache is written before the state is pushed. A subscriber that reads the cache on
        // Authorized therefore already finds the new user.
        cache.setUser(it)
        userState.onNext(UserState.Authorized(it))
    }
}
