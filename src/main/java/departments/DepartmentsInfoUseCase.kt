/*
 * Passes the params city id straight to getDepartments, null included, and emits only the
 * response's departments list.
 */
package departments

import io.reactivex.Single
import javax.inject.Inject
import model.Department
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The departments of the city given by id (GET cities/departments?city_id). */
class DepartmentsInfoUseCase @Inject constructor(private val api: ApiService) : UseCase<List<Department>, Int>() {
    override fun build(params: Int?): Single<List<Department>> = api.getDepartments(params).map { it.departments }
}
