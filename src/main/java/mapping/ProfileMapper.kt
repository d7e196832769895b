/*
 * Moves profile data between the backend's User and the edit form, with birthdays sent as
 * yyyy-MM-dd text.
 */
package mapping

import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import model.User
import request.UpdateProfileRequest
import ui.ProfileForm

/** Between the backend's user and the profile form; a birthday, once given, cannot be changed here. */
class ProfileMapper @Inject constructor() {
    /**
     * Makes a new formatter each time, since SimpleDateFormat keeps state. Locale.US keeps the
     * digits ASCII.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * An unparseable birthday gives a null date, yet it still counts as set, which makes
     * isBirthdayEditable false.
     */
    fun map(user: User): ProfileForm = ProfileForm(
        phone = user.phone,
        firstName = user.name,
        lastName = user.lastName,
        gender = user.gender,
        birthDate = user.birthday?.let { runCatching { dateFormat().parse(it) }.getOrNull() },
        isBirthdayEditable = user.birthday == null,
        subscribeSms = user.subscribeSms,
        subscribeEmail = user.subscribeEmail
    )

    fun toUpdateParams(form: ProfileForm) = UpdateProfileRequest(
        name = form.firstName,
        lastName = form.lastName,
        gender = form.gender,
        birthday = form.birthDate?.let { dateFormat().format(it) },
        subscribeSms = form.subscribeSms,
        subscribeEmail = form.subscribeEmail
    )
}
