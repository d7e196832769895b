/*
 * Fetches every department without a city filter, then keeps the ones in the same city as the
 * department whose id is params.
 */
package departments

import io.reactivex.Single
import javax.inject.Inject
import model.Department
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The departments of the city of the department given by id (GET cities/departments); none for an unknown id. */
class GetDepartmentsInfoUseCase @Inject constructor(
    private val api: ApiService
) : UseCase<List<Department>, Int>() {
    override fun build(params: Int?): Single<List<Department>> =
        api.getDepartments(null).map { response ->
            val cityId = response.departments.firstOrNull { it.id == params }?.cityId
            // An unknown or null id leaves cityId null, so the result is empty; id 7 in city 3
            // yields every city-3 department, 7 included.
            response.departments.filter { cityId != null && it.cityId == cityId }
        }
}
