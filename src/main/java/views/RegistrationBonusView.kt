/*
 * Carries the bonus card registration form from presenter to screen. RegistrationBonusViewState
 * implements the interface and turns every call into a command tagged with the method's name
 * before relaying it. Form content such as the bound user, birthday, bonus text and loading flag
 * goes under AddToEndSingle, while outcomes, the picker, errors and progress go under
 * OneExecution.
 */
package views

import java.util.Date
import model.User
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution
import ru.obterel.android.presenter.ValidationError

/** The bonus card registration form. */
interface RegistrationBonusView : MvpView {
    fun notifyRequestCancelled()
    fun notifyRegistered()
    fun bindUser(user: User)
    fun showBirthday(date: Date)
    fun showBonusText(bonus: String, bonusTextId: Int)
    fun showDatePicker(userBirthday: Date)
    fun showErrors(errors: List<ValidationError>)
    fun showProgress()
    fun setLoading(loading: Boolean)
}

class RegistrationBonusViewState : CommandViewState<RegistrationBonusView>(), RegistrationBonusView {
    override fun notifyRequestCancelled() = command("notifyRequestCancelled", OneExecution) { it.notifyRequestCancelled() }
    override fun notifyRegistered() = command("notifyRegistered", OneExecution) { it.notifyRegistered() }
    override fun bindUser(user: User) = command("bindUser", AddToEndSingle) { it.bindUser(user) }
    override fun showBirthday(date: Date) = command("showBirthday", AddToEndSingle) { it.showBirthday(date) }
    override fun showBonusText(bonus: String, bonusTextId: Int) = command("showBonusText", AddToEndSingle) { it.showBonusText(bonus, bonusTextId) }
    /**
     * The picker opens at the date passed here, which is separate from the one showBirthday last
     * displayed.
     */
    override fun showDatePicker(userBirthday: Date) = command("showDatePicker", OneExecution) { it.showDatePicker(userBirthday) }
    override fun showErrors(errors: List<ValidationError>) = command("showErrors", OneExecution) { it.showErrors(errors) }
    /**
     * Unlike setLoading, this takes no value and is sent as OneExecution.
     */
    override fun showProgress() = command("showProgress", OneExecution) { it.showProgress() }
    override fun setLoading(loading: Boolean) = command("setLoading", AddToEndSingle) { it.setLoading(loading) }
}
