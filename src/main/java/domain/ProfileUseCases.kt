/*
 * Use cases that keep AppCache and UserStateSubject in step with the backend. A profile update
 * caches the returned user and publishes it as Authorized. Logout, and a removal the backend
 * confirms, clear the user data and publish Unauthorized. Settings are returned as the API gives
 * them.
 */
package domain

import io.reactivex.Single
import javax.inject.Inject
import model.User
import request.UpdateProfileRequest
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import settings.Settings
import state.UserState
import user.UserStateSubject
import usecase.UseCase

/** GET info/settings. */
class GetSettingsUseCase @Inject constructor(private val api: ApiService) : UseCase<Settings, Unit>() {
    override fun build(params: Unit?): Single<Settings> = api.getSettings()
}

/** POST user/profile; the cached user becomes the saved one. */
class UpdateProfileUseCase @Inject constructor(private val api: ApiService, private val cache: AppCache, private val userState: UserStateSubject) :
    UseCase<User, UpdateProfileRequest>() {
    /**
     * A null request is sent as a default UpdateProfileRequest(); a response without a user fails
     * on !!, the Single errors, and doOnSuccess never runs, leaving the cache untouched.
     */
    override fun build(params: UpdateProfileRequest?): Single<User> =
        api.updateProfile(params ?: UpdateProfileRequest()).map { it.user!! }.doOnSuccess {
            // The cache is written before the state is emitted, so observers that read the cache
            // on Authorized find the new user.
            cache.setUser(it)
            userState.onNext(UserState.Authorized(it))
        }
}

/** Signs out on this device: the session token and the user's data are forgotten. */
class LogoutUserUseCase @Inject constructor(private val cache: AppCache, private val userState: UserStateSubject) : UseCase<Boolean, Unit>() {
    /**
     * fromCallable runs nothing until subscription and runs again on every subscription; the
     * result is always true.
     */
    override fun build(params: Unit?): Single<Boolean> = Single.fromCallable {
        cache.clearUserData()
        userState.onNext(UserState.Unauthorized)
        true
    }
}

/** POST user/removeProfile; once removed, the user is signed out. */
class RemoveUserProfileUseCase @Inject constructor(private val api: ApiService, private val cache: AppCache, private val userState: UserStateSubject) :
    UseCase<Boolean, Unit>() {
    override fun build(params: Unit?): Single<Boolean> =
        api.removeUserProfile().map { it.success }.doOnSuccess {
            // success false leaves the cache and the state unchanged, and false still reaches the
            // subscriber.
            if (it) {
                cache.clearUserData()
                userState.onNext(UserState.Unauthorized)
            }
        }
}
