/*
 * Search by query, recommended dishes for the cart, and lookup of one category. Each one maps the
 * backend's wrapper object down to the list or item the caller needs.
 */
package catalog

import cart.sharedCartToken
import entity.CatalogItem
import entity.Category
import entity.ProductGroup
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase
import usecase.UseCaseCallback

/** Dishes whose name matches a query (GET menu/search); the backend records the query in the history. */
class SearchUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<List<CatalogItem>, SearchUseCase.Params>() {
    class Params(val query: String, val limit: Int?)

    /**
     * A null Params throws; a null limit is passed on as it is.
     */
    override fun build(params: Params?): Single<List<CatalogItem>> =
        api.searchCatalogItems(params!!.query, params.limit, cache.getScreenWidth()).map { it.products }

    /**
     * Wraps query and limit in Params so callers need not build it.
     */
    fun execute(callback: UseCaseCallback<List<CatalogItem>>, query: String, limit: Int?) = execute(callback, Params(query, limit))

    /** Drops the search on its way, so its answer never arrives. */
    fun cancel() = reset()
}

/** The dishes the backend recommends for the cart (GET menu/recommendedProducts), in groups. */
class AdditionalSalesUseCase @Inject constructor(private val api: ApiService, private val cache: AppCache) : UseCase<List<ProductGroup>, Unit>() {
    /**
     * Sends the shared cart token so the recommendations follow the current cart, and keeps only
     * the groups.
     */
    override fun build(params: Unit?): Single<List<ProductGroup>> = api.additionalSales(cache.sharedCartToken()).map { it.groups }
}

/** A category of the menu by its id (GET menu/categories). */
class GetCategoryByIdUseCase @Inject constructor(private val api: ApiService) : UseCase<Category, Int>() {
    /**
     * Fetches every category with no city filter and picks the one with the given id. first throws
     * NoSuchElementException when none matches, which fails the Single.
     */
    override fun build(params: Int?): Single<Category> =
        api.getCategories(null).map { list -> list.first { it.id == params } }
}
