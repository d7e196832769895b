/*
 * Fetches the profile without touching the cache or the user state.
 */
package user

import io.reactivex.Single
import javax.inject.Inject
import model.User
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** GET user/profile. */
class GetUserUseCase @Inject constructor(private val api: ApiService) : UseCase<User, Unit>() {
    override fun build(params: Unit?): Single<User> = api.getProfile()
}
