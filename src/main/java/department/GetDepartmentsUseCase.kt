/*
 * Fetches departments through ApiService, filtered by the cached city id when one is set, and
 * emits the response's departments list.
 */
package department

import io.reactivex.Single
import javax.inject.Inject
import model.Department
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The departments of the chosen city (GET cities/departments), all of them while no city is chosen. */
class GetDepartmentsUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<List<Department>, Unit>() {
    override fun build(params: Unit?): Single<List<Department>> {
        // No cached city, or a cached id of 0 or below, gives null, so an id of 0 is never sent as
        // a city id.
        val cityId = cache.getCityId().takeIf { cache.hasCity() && it > 0 }
        return api.getDepartments(cityId).map { it.departments }
    }
}
