/*
 * Saved and error calls become one-execution commands, so a view that reattaches sees neither of
 * them again.
 */
package view

import moxy.MvpView
import mvp.CommandViewState
import mvp.OneExecution
import ru.obterel.android.presenter.AddressError

/** The editor of a saved address. */
interface EditAddressesView : MvpView {
    fun onAddressSaved()
    fun showError(error: AddressError)
    fun showError(e: Throwable)
    fun getMode(): Int
}

class EditAddressesViewState : CommandViewState<EditAddressesView>(), EditAddressesView {
    override fun onAddressSaved() = command("onAddressSaved", OneExecution) { it.onAddressSaved() }
    override fun showError(error: AddressError) = command("showError", OneExecution) { it.showError(error) }
    /**
     * Both showError overloads share the tag "showError"; each still calls its own overload on the
     * view.
     */
    override fun showError(e: Throwable) = command("showError", OneExecution) { it.showError(e) }
    override fun getMode(): Int = 0
}
