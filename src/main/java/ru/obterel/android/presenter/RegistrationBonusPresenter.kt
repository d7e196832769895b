/*
 * Keeps the registration form in nullable fields, which are pre-filled from the stored user on
 * first attach, and issues the bonus card through one of two use cases. The view's change
 * callbacks overwrite the fields. onContinue checks the fields and sends the whole form, while
 * onSkip sends only the phone. Either success reloads the user from the server before notifying
 * the view, and if that reload fails the view is still told registration finished.
 */
package ru.obterel.android.presenter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import model.User
import moxy.InjectViewState
import request.BonusCardBody
import ru.obterel.android.R
import user.AddBonusCardUseCase
import user.CreateBonusCardUseCase
import user.GetUserFromRemoteUseCase
import user.GetUserUseCase
import usecase.UseCaseCallback
import views.RegistrationBonusView

/** A field of the registration form that is missing; [textRes] names it. */
sealed class ValidationError(val textRes: Int) {
    object FirstName : ValidationError(R.string.registration_first_name)
    object LastName : ValidationError(R.string.registration_last_name)
    object Phone : ValidationError(R.string.registration_phone)
    object Gender : ValidationError(R.string.registration_gender)
    object Birthday : ValidationError(R.string.registration_birthday)
}

/**
 * Bonus card registration: the user's known data, then name, gender and birthday; continue issues the
 * card with them (user/register), skip with what the account has (user/addBonusCard).
 */
@InjectViewState
class RegistrationBonusPresenter @Inject constructor(
    private val getUserUseCase: GetUserUseCase,
    private val createBonusCardUseCase: CreateBonusCardUseCase,
    private val addBonusCardUseCase: AddBonusCardUseCase,
    private val getUserFromRemoteUseCase: GetUserFromRemoteUseCase
) : BasePresenter<RegistrationBonusView>() {
    private var firstName: String? = null
    private var lastName: String? = null
    private var phone: String? = null
    private var gender: Int? = null
    private var birthday: Date? = null

    /**
     * SimpleDateFormat is not thread-safe, so a new one is made per call. The same yyyy-MM-dd
     * pattern reads the stored birthday and writes the one that is sent.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.setLoading(true)
        getUserUseCase.execute(object : UseCaseCallback<User> {
            override fun onSuccess(result: User) {
                viewState.setLoading(false)
                // A value the user typed before the load finished wins over the stored one,
                // because ?: keeps a field that is already non-null.
                firstName = firstName ?: result.name
                lastName = lastName ?: result.lastName
                // Unlike the other fields, the phone is always replaced by the stored one, even if
                // the user typed it first.
                phone = result.phone
                gender = gender ?: result.gender
                // A birthday that fails to parse becomes null instead of failing the whole load.
                birthday = birthday ?: result.birthday?.let { runCatching { dateFormat().parse(it) }.getOrNull() }
                viewState.bindUser(result)
            }

            override fun onError(error: Throwable) {
                // On failure the fields stay as they are and the form remains editable.
                viewState.setLoading(false)
            }
        }, null)
    }

    fun onFirstNameChanged(text: String) {
        firstName = text
    }

    fun onLastNameChanged(text: String) {
        lastName = text
    }

    fun onPhoneChanged(text: String) {
        phone = text
    }

    fun onGenderChanged(value: Int) {
        gender = value
    }

    fun onBirthdayChanged(date: Date) {
        birthday = date
        // The view is told the stored date so the field shows what the picker chose.
        viewState.showBirthday(date)
    }

    fun onBirthdayClick() {
        // The picker opens on the chosen birthday, or on today when none is set.
        viewState.showDatePicker(birthday ?: Calendar.getInstance().time)
    }

    fun onContinue() {
        // Every missing field is gathered, not just the first, so showErrors gets them all at
        // once.
        val errors = mutableListOf<ValidationError>()
        if (firstName.isNullOrBlank()) errors.add(ValidationError.FirstName)
        if (phone.isNullOrBlank()) errors.add(ValidationError.Phone)
        // Gender must be 1 or 2; null or any other code is an error.
        if (gender != 1 && gender != 2) errors.add(ValidationError.Gender)
        if (birthday == null) errors.add(ValidationError.Birthday)
        if (errors.isNotEmpty()) {
            viewState.showErrors(errors)
            return
        }
        // birthday is non-null here because the check above returned otherwise. lastName is not
        // checked and is sent as it is, possibly null.
        issueCard(createBonusCardUseCase, BonusCardBody(firstName, lastName, phone, gender, dateFormat().format(birthday!!)))
    }

    fun onSkip() {
        // Skipping sends only the phone, which is the stored one unless it was typed after the
        // load; the other fields are left to BonusCardBody's defaults.
        issueCard(addBonusCardUseCase, BonusCardBody(phone = phone))
    }

    /**
     * Both routes share this flow. The use case answers with a Boolean that is not inspected, so
     * any success goes on to the profile reload.
     */
    private fun issueCard(useCase: usecase.UseCase<Boolean, BonusCardBody>, body: BonusCardBody) {
        viewState.showProgress()
        useCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                // The drawer and the bonus check read the card from the user, so the fresh profile replaces it.
                getUserFromRemoteUseCase.execute(object : UseCaseCallback<User> {
                    override fun onSuccess(result: User) {
                        viewState.setLoading(false)
                        viewState.notifyRegistered()
                    }

                    // A failed reload still notifies registration, because the card request itself
                    // succeeded.
                    override fun onError(error: Throwable) {
                        viewState.setLoading(false)
                        viewState.notifyRegistered()
                    }
                }, null)
            }

            override fun onError(error: Throwable) {
                // notifyRegistered is not called here, so the form remains for another try.
                viewState.setLoading(false)
            }
        }, body)
    }
}
