/*
 * Asks the API for the page of an InfoPageType, passing that type's code and key.
 */
package info

import entity.InfoPage
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import types.InfoPageType
import usecase.UseCase

/** GET info/page/{id}?type= for a page type. */
class GetInfoPageUseCase @Inject constructor(private val api: ApiService) : UseCase<InfoPage, InfoPageType>() {
    override fun build(params: InfoPageType?): Single<InfoPage> {
        // Null params fall back to PRIVATE_POLICY, so building with no argument loads that page.
        val type = params ?: InfoPageType.PRIVATE_POLICY
        return api.infoPage(type.code, type.key)
    }
}
