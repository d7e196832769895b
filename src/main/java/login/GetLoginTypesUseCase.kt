/*
 * Fetches the login types the backend offers.
 */
package login

import auth.AuthType
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The auth types the backend offers (GET user/getAvailableRegisterTypes); unknown keys are left out. */
class GetLoginTypesUseCase @Inject constructor(private val api: ApiService) : UseCase<List<AuthType>, Unit>() {
    /**
     * mapNotNull drops keys for which fromKey returns null, so an unknown type never fails the
     * list. The backend's order is kept.
     */
    override fun build(params: Unit?): Single<List<AuthType>> =
        api.getAvailableLoginTypes().map { types -> types.types.mapNotNull(AuthType::fromKey) }
}
