/*
 * Gives two sources for one dish. The local one always fails with NoSuchElementException, so a
 * caller trying it first must fall back to the remote one. The remote one fetches by id for the
 * cached city and screen width.
 */
package catalog

import entity.CatalogItem
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** A dish from the catalog kept on the device; none is kept yet, so the card asks the backend. */
class GetCatalogItemFromLocalUseCase @Inject constructor() : UseCase<CatalogItem, Int>() {
    override fun build(params: Int?): Single<CatalogItem> =
        Single.error(NoSuchElementException("No local catalog item $params"))
}

/** A dish from the backend (GET menu/product/{id}) for the cached city; with none chosen yet, city_id is left out as the home catalog does. */
class GetCatalogItemFromRemoteUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<CatalogItem, Int>() {
    /**
     * takeIf turns a city id of zero or less into null, and Retrofit then leaves that query out. A
     * null id throws before the request.
     */
    override fun build(params: Int?): Single<CatalogItem> =
        api.getCatalogItem(params!!, cache.getCityId().takeIf { it > 0 }, cache.getScreenWidth())
}
