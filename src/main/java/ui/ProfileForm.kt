package ui

import java.util.Date

/** The profile screen's form, edited in place until it is saved. */
data class ProfileForm(
    var phone: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var gender: Int? = null,
    var birthDate: Date? = null,
    val isBirthdayEditable: Boolean = true,
    val isBirthDateRequired: Boolean = false,
    var subscribeSms: Boolean? = null,
    var subscribeEmail: Boolean? = null
)
