/*
 * Reads the search history and deletes single queries from it through ApiService.
 */
package user

import io.reactivex.Single
import javax.inject.Inject
import request.RemoveHistoryRequest
import response.SearchHistory
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The user's recent search queries (GET menu/popularSearchRequests), newest first. */
class GetSearchHistoryUseCase @Inject constructor(private val api: ApiService) : UseCase<SearchHistory, Unit>() {
    /**
     * params are ignored, so execute can be passed null.
     */
    override fun build(params: Unit?): Single<SearchHistory> = api.getSearchHistory()
}

/** Deletes a query from the user's search history (POST menu/removeSearchRequest); true when it was there. */
class RemoveUserSearchHistoryUseCase @Inject constructor(private val api: ApiService) : UseCase<Boolean, String>() {
    /**
     * Wraps the query in a RemoveHistoryRequest. A null query throws NullPointerException, and
     * only the success flag of the answer is returned.
     */
    override fun build(params: String?): Single<Boolean> =
        api.removeUserHistory(RemoveHistoryRequest(params!!)).map { it.success }
}
