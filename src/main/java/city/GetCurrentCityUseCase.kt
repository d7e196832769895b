/*
 * Finds the chosen city in the backend's city list by the id kept in the cache.
 */
package city

import models.City
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The city the user chose (GET cities/list); an error while none is chosen or the backend does not know it. */
class GetCurrentCityUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<City, Unit>() {
    /**
     * first throws NoSuchElementException when hasCity is false or the id is not in the list,
     * which fails the Single.
     */
    override fun build(params: Unit?): Single<City> =
        api.cities().map { cities -> cities.cities.first { cache.hasCity() && it.id == cache.getCityId() } }
}
