/*
 * Loads the user's profile into an editable ProfileForm, takes field edits from the view,
 * validates and saves them, and also handles logout and profile removal. On first attach it
 * requests the user and then the settings; the settings only decide whether the birthday promotion
 * is visible. ProfileMapper builds the form from the User and turns the form back into update
 * parameters when saving. The field setters change the form only once it has loaded, while
 * setBirthDate always forwards the date to the view. Saving goes through onSaveClick, which checks
 * the form and birth date before saveProfile checks the phone.
 */
package ru.obterel.android.presenter

import android.text.TextUtils
import usecase.UseCaseCallback
import domain.GetSettingsUseCase
import user.GetUserUseCase
import domain.LogoutUserUseCase
import domain.RemoveUserProfileUseCase
import domain.UpdateProfileUseCase
import model.User
import mapping.ProfileMapper
import moxy.InjectViewState
import ru.obterel.android.R
import settings.Settings
import ui.ProfileForm
import utils.PhoneMask
import view.EditProfileView
import java.util.Date
import javax.inject.Inject

@InjectViewState
class EditProfilePresenter @Inject constructor(private val mapper: ProfileMapper, private val userUseCase: GetUserUseCase, private val updateProfileUseCase: UpdateProfileUseCase,
                           private val logoutUserUseCase: LogoutUserUseCase, private val removeUserProfileUseCase: RemoveUserProfileUseCase,
                           private val getSettingsUseCase: GetSettingsUseCase) : BasePresenter<EditProfileView>() {
    /**
     * Null until loadUser succeeds; the setters ignore calls before then.
     */
    private var profileForm: ProfileForm? = null

    /**
     * A failed settings load, or settings without bonus codes, hides the birthday promotion.
     */
    private fun loadSettings() {
        getSettingsUseCase.execute(object : UseCaseCallback<Settings> {
            override fun onSuccess(result: Settings) {
                val bonusData = result.bonusCodes
                viewState.setBirthdayPromotionVisible(bonusData?.isEnabled ?: false)
            }

            override fun onError(e: Throwable) {
                viewState.setBirthdayPromotionVisible(false)
            }
        }, null)
    }

    /**
     * Loading stays on until a callback runs; on success the view gets the whole form and, as a
     * separate call, the birth date only when one is set.
     */
    private fun loadUser() {
        viewState.setLoading(true)
        userUseCase.execute(object : UseCaseCallback<User> {
            override fun onSuccess(user: User) {

                // From this point on the field setters and onSaveClick stop ignoring calls.
                profileForm = mapper.map(user)
                viewState.showUser(profileForm!!)
                val date = profileForm!!.birthDate
                if (date != null) {
                    viewState.setBirthday(date)
                }

                viewState.setLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.setLoading(false)
                viewState.showError(e)
            }
        }, null)
    }

    /**
     * Reached only from onSaveClick, which has already checked that profileForm is not null. An
     * empty phone, or one that PhoneMask rejects, stops here with a message and sends no request.
     */
    private fun saveProfile() {
        if (TextUtils.isEmpty(profileForm!!.phone) || !PhoneMask.isValidPhone(profileForm!!.phone)) {
            viewState.showMessage(R.string.invalid_phone_number)
            return
        }
        // Progress is hidden on both outcomes; a failed save shows a generic failure instead of
        // the exception.
        viewState.setProgressVisible(true)
        updateProfileUseCase.execute(object : UseCaseCallback<User> {
            override fun onSuccess(user: User) {
                viewState.setProgressVisible(false)
                viewState.showProfileSaved()
            }

            override fun onError(e: Throwable) {
                viewState.showFailure()
                viewState.setProgressVisible(false)
            }
        }, mapper.toUpdateParams(profileForm!!))
    }

    /**
     * The view gets the date even when no form has loaded, so it can display a date the form does
     * not hold.
     */
    fun setBirthDate(date: Date) {
        if (profileForm != null) {
            profileForm?.birthDate = date
        }
        viewState.setBirthday(date)
    }

    /**
     * Only a true result opens the main screen; false shows a failure, and an exception goes to
     * showError.
     */
    fun logout() {
        logoutUserUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(isLoggedOut: Boolean) {
                if (isLoggedOut) {
                    viewState.openMainScreen()
                } else {
                    viewState.showFailure()
                }
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, null)
    }

    fun setFirstName(firstName: String?) {
        profileForm?.firstName = firstName
    }

    fun setGender(result: Int) {
        if (profileForm != null) {
            profileForm?.gender = result
        }
    }

    fun setLastName(lastName: String?) {
        profileForm?.lastName = lastName
    }

    fun setSubscribeEmail(subscribeEmail: Boolean) {
        if (profileForm != null) {
            profileForm?.subscribeEmail = subscribeEmail
        }
    }

    fun setSubscribeSms(subscribeSms: Boolean) {
        if (profileForm != null) {
            profileForm?.subscribeSms = subscribeSms
        }
    }

    /**
     * On true the view is closed through onCancelPressed; false shows a failure, and an exception
     * goes to showError.
     */
    fun removeProfile() {
        removeUserProfileUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(isRemoved: Boolean) {
                if (isRemoved) {
                    viewState.onCancelPressed()
                } else {
                    viewState.showFailure()
                }
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, null)
    }

    fun onSaveClick() {
        // Saving is blocked while no profile has loaded, and when the form requires a birth date
        // and none is set.
        if (profileForm == null) return
        if (profileForm!!.isBirthDateRequired && profileForm!!.birthDate == null) {
            viewState.showMessage(R.string.birth_date_required)
            return
        }
        saveProfile()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadUser()
        loadSettings()
    }

    fun showBirthdayPicker() {
        viewState.showBirthdayPicker()
    }
}
