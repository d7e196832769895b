/*
 * Fetches the departments and reads the first one's hours into a WorkTime.
 */
package worktime

import department.GetDepartmentsUseCase
import io.reactivex.Single
import javax.inject.Inject
import models.WorkTime
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** Today's working hours of the cart's department, from its "10:00–23:00" (GET cities/departments). */
class GetTodayWorkTimeDepartmentUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<WorkTime, Unit>() {
    override fun build(params: Unit?): Single<WorkTime> {
        // The cached city id is used only when a city is set and the id is positive; otherwise
        // null is passed.
        val cityId = cache.getCityId().takeIf { cache.hasCity() && it > 0 }
        return api.getDepartments(cityId).map { answer ->
            val hours = answer.departments.firstOrNull()?.workTime?.split('–', '-')
            WorkTime(hours?.getOrNull(0)?.trim(), hours?.getOrNull(1)?.trim())
        }
    }
}
