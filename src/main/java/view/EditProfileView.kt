/*
 * Presenter calls become tagged commands. The form, birthday, promotion flag and the two loading
 * flags are kept for a returning view, while navigation, the picker, the saved notice and errors
 * fire once.
 */
package view

import java.util.Date
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution
import ui.ProfileForm

/** The profile screen. */
interface EditProfileView : MvpView {
    fun openMainScreen()
    fun onCancelPressed()
    fun setBirthdayPromotionVisible(isVisible: Boolean)
    fun showUser(user: ProfileForm)
    fun setBirthday(date: Date)
    /**
     * setProgressVisible and setLoading have separate tags, so the last value of each flag is
     * replayed on its own.
     */
    fun setProgressVisible(value: Boolean)
    fun setLoading(isVisible: Boolean)
    fun showBirthdayPicker()
    fun showProfileSaved()
    fun showFailure()
    fun showError(e: Throwable)
    fun showMessage(message: Int)
}

class EditProfileViewState : CommandViewState<EditProfileView>(), EditProfileView {
    /**
     * One-execution, so a view recreated after the move does not navigate a second time.
     */
    override fun openMainScreen() = command("openMainScreen", OneExecution) { it.openMainScreen() }
    override fun onCancelPressed() = command("onCancelPressed", OneExecution) { it.onCancelPressed() }
    override fun setBirthdayPromotionVisible(isVisible: Boolean) =
        command("setBirthdayPromotionVisible", AddToEndSingle) { it.setBirthdayPromotionVisible(isVisible) }
    /**
     * A new form replaces the old one in the replay.
     */
    override fun showUser(user: ProfileForm) = command("showUser", AddToEndSingle) { it.showUser(user) }
    /**
     * Only the latest birthday is replayed; an earlier one is dropped from the queue.
     */
    override fun setBirthday(date: Date) = command("setBirthday", AddToEndSingle) { it.setBirthday(date) }
    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", AddToEndSingle) { it.setProgressVisible(value) }
    override fun setLoading(isVisible: Boolean) = command("setLoading", AddToEndSingle) { it.setLoading(isVisible) }
    /**
     * One-execution: a recreated view does not reopen the picker.
     */
    override fun showBirthdayPicker() = command("showBirthdayPicker", OneExecution) { it.showBirthdayPicker() }
    override fun showProfileSaved() = command("showProfileSaved", OneExecution) { it.showProfileSaved() }
    override fun showFailure() = command("showFailure", OneExecution) { it.showFailure() }
    override fun showError(e: Throwable) = command("showError", OneExecution) { it.showError(e) }
    override fun showMessage(message: Int) = command("showMessage", OneExecution) { it.showMessage(message) }
}
