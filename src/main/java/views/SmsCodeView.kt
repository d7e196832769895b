/*
 * Carries the SMS code step of login from presenter to view. Every SmsCodeView method bears a Moxy
 * strategy annotation. SmsCodeViewState builds each tagged command with mvp's strategy of the same
 * name, imported under a Strategy suffix so that the annotation aliases keep the plain names.
 */
package views

import auth.AuthType
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/**
 * Lasting state (progress, error flag, repeat timer, code screen) is AddToEndSingle, while events
 * such as opening a URL, sending the result, clearing input and errors are OneExecution.
 */
interface SmsCodeView : MvpView {
    @AddToEndSingle
    fun showProgress(value: Boolean)

    @OneExecution
    fun hideLoading()

    /**
     * Both URLs are nullable and are passed together, which leaves the choice between them to the
     * view.
     */
    @OneExecution
    fun openUrl(appUrl: String?, webUrl: String?)

    @OneExecution
    fun sendResult(isSkipped: Boolean, loginType: AuthType)

    @AddToEndSingle
    fun setErrorState(error: Boolean)

    /**
     * Each tick carries the seconds together with the auth type, and under AddToEndSingle a view
     * that attaches later gets only the latest tick.
     */
    @AddToEndSingle
    fun updateRepeatTimer(second: Int, authType: AuthType)

    @AddToEndSingle
    fun showCodeScreen(phone: String, authType: AuthType)

    @OneExecution
    fun clearCodeInput()

    @OneExecution
    fun resetCodeInput()

    @OneExecution
    fun showError(e: Throwable)
}

class SmsCodeViewState : CommandViewState<SmsCodeView>(), SmsCodeView {
    override fun showProgress(value: Boolean) = command("showProgress", AddToEndSingleStrategy) { it.showProgress(value) }
    override fun hideLoading() = command("hideLoading", OneExecutionStrategy) { it.hideLoading() }
    override fun openUrl(appUrl: String?, webUrl: String?) = command("openUrl", OneExecutionStrategy) { it.openUrl(appUrl, webUrl) }
    override fun sendResult(isSkipped: Boolean, loginType: AuthType) = command("sendResult", OneExecutionStrategy) { it.sendResult(isSkipped, loginType) }
    override fun setErrorState(error: Boolean) = command("setErrorState", AddToEndSingleStrategy) { it.setErrorState(error) }
    override fun updateRepeatTimer(second: Int, authType: AuthType) = command("updateRepeatTimer", AddToEndSingleStrategy) { it.updateRepeatTimer(second, authType) }
    override fun showCodeScreen(phone: String, authType: AuthType) = command("showCodeScreen", AddToEndSingleStrategy) { it.showCodeScreen(phone, authType) }
    override fun clearCodeInput() = command("clearCodeInput", OneExecutionStrategy) { it.clearCodeInput() }
    override fun resetCodeInput() = command("resetCodeInput", OneExecutionStrategy) { it.resetCodeInput() }
    override fun showError(e: Throwable) = command("showError", OneExecutionStrategy) { it.showError(e) }
}
