/*
 * Maps each backend department one to one, filling gaps with defaults.
 */
package mapper

import javax.inject.Inject
import model.Department
import model.DepartmentInfoModel

/** Turns the backend's departments into what the departments screens show; the hours become one line. */
class DepartmentInfoModelMapper @Inject constructor() {
    /**
     * A missing name or address becomes an empty string, and missing coordinates become 0.0. Blank
     * or missing hours give an empty list, otherwise one entry, so "  " gives an empty list.
     */
    fun map(departments: List<Department>): List<DepartmentInfoModel> = departments.map {
        DepartmentInfoModel(
            id = it.id,
            name = it.name.orEmpty(),
            address = it.address.orEmpty(),
            workTime = listOfNotNull(it.workTime?.takeIf(String::isNotBlank)),
            phone = DepartmentInfoModel.Phone(it.phone),
            latitude = it.latitude ?: 0.0,
            longitude = it.longitude ?: 0.0
        )
    }
}
