/*
 * Loads the home screen's data: categories and catalog are fetched together and zipped into one
 * Result. A singleton subject rebroadcasts Results loaded again later. The banner list is fetched
 * sized for the screen.
 */
package catalog

import entity.Banner
import entity.Catalog
import entity.Category
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The categories (GET menu/categories) and dishes (GET menu/catalog) of the cached city. */
class GetHomeCatalogUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<GetHomeCatalogUseCase.Result, Unit>() {
    class Result(val categories: List<Category>, val catalog: Catalog)

    /**
     * Declared public because UpdateCatalogUseCase calls build directly.
     */
    public override fun build(params: Unit?): Single<Result> {
        /**
         * A city id of zero or less becomes null, so both requests leave the city out.
         */
        val cityId = cache.getCityId().takeIf { it > 0 }
        /**
         * zip waits for both requests. If either fails, the Single fails and no partial Result is
         * emitted.
         */
        return Single.zip(
            api.getCategories(cityId),
            api.getCatalog(cityId, cache.getScreenWidth()),
            BiFunction { categories: List<Category>, catalog: Catalog -> Result(categories, catalog) }
        )
    }
}

/** Catalogs loaded again after an error (UpdateCatalogUseCase); the home screen shows each. */
@Singleton
class CatalogSubject @Inject constructor() {
    private val subject = PublishSubject.create<GetHomeCatalogUseCase.Result>()

    fun observe(): Observable<GetHomeCatalogUseCase.Result> = subject

    fun onNext(result: GetHomeCatalogUseCase.Result) = subject.onNext(result)
}

/** The backend's promo banners (GET info/banners). */
class GetBannersUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<List<Banner>, Unit>() {
    override fun build(params: Unit?): Single<List<Banner>> =
        api.getBanners(cache.getScreenWidth(), cache.getScreenHeight()).map { it.banners }
}
