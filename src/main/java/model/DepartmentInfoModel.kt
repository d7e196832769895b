/*
 * Carries a restaurant's details between screens; the class and its phone are Parcelable so they
 * can be put in a Bundle.
 */
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A restaurant as the departments screens show it: where it is, its hours (one entry a line) and its phone. */
@Parcelize
data class DepartmentInfoModel(
    val id: Int,
    val name: String,
    val address: String,
    val workTime: List<String>,
    val phone: Phone,
    val latitude: Double,
    val longitude: Double
) : Parcelable {
    /**
     * Parcelable as well because the outer class holds it; number may be null.
     */
    @Parcelize
    data class Phone(val number: String?) : Parcelable
}
