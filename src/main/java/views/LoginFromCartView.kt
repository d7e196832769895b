/*
 * Declares the sign-in step opened from the cart and its view state. The list of auth types, the
 * continue button, the progress and the loader are kept with AddToEndSingle. Opening the SMS
 * screen, deselecting a type and errors run once with OneExecution.
 */
package views

import auth.AuthType
import items.AuthTypeItem
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

interface LoginFromCartView : MvpView {
    @AddToEndSingle
    fun showAuthTypes(types: List<AuthTypeItem>)

    @OneExecution
    fun openSmsScreen(phone: String, type: AuthType)

    /**
     * The argument is nullable, and the view must handle a null item. The call runs once.
     */
    @OneExecution
    fun deselectAuthType(unselectedType: AuthTypeItem?)

    @AddToEndSingle
    fun setContinueEnabled(enabled: Boolean)

    @AddToEndSingle
    fun setProgressVisible(visible: Boolean)

    @AddToEndSingle
    fun setLoaderVisible(visible: Boolean)

    @OneExecution
    fun showError(e: Throwable)
}

/**
 * Each override uses the mvp alias that matches the annotation on its interface method. A mismatch
 * would make the two disagree.
 */
class LoginFromCartViewState : CommandViewState<LoginFromCartView>(), LoginFromCartView {
    override fun showAuthTypes(types: List<AuthTypeItem>) = command("showAuthTypes", AddToEndSingleStrategy) { it.showAuthTypes(types) }
    override fun openSmsScreen(phone: String, type: AuthType) = command("openSmsScreen", OneExecutionStrategy) { it.openSmsScreen(phone, type) }
    override fun deselectAuthType(unselectedType: AuthTypeItem?) = command("deselectAuthType", OneExecutionStrategy) { it.deselectAuthType(unselectedType) }
    override fun setContinueEnabled(enabled: Boolean) = command("setContinueEnabled", AddToEndSingleStrategy) { it.setContinueEnabled(enabled) }
    override fun setProgressVisible(visible: Boolean) = command("setProgressVisible", AddToEndSingleStrategy) { it.setProgressVisible(visible) }
    override fun setLoaderVisible(visible: Boolean) = command("setLoaderVisible", AddToEndSingleStrategy) { it.setLoaderVisible(visible) }
    override fun showError(e: Throwable) = command("showError", OneExecutionStrategy) { it.showError(e) }
}
