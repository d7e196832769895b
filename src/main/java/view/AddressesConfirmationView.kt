/*
 * Each presenter call on the view state becomes a tagged command, and the Moxy annotation on the
 * interface matches the strategy in the override. The address and mode are kept for a view that
 * returns, while warnings, state, saved and errors fire once.
 */
package view

import addresses.AddressesMode
import delivery.DeliveryAddress
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import ru.obterel.android.presenter.AddressesConfirmationState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The cart's delivery address, to check and complete before the order. */
interface AddressesConfirmationView : MvpView {
    /**
     * Add-to-end-single keeps only the latest mode and address for a returning view.
     */
    @AddToEndSingle fun showInitialMode(mode: AddressesMode)
    @AddToEndSingle fun showAddress(address: DeliveryAddress)
    @OneExecution fun showAddressChangedWarning()
    /**
     * One-execution: a view that attaches after this call does not get the state back, only the
     * replayed mode and address.
     */
    @OneExecution fun showState(state: AddressesConfirmationState)
    @OneExecution fun showSaved()
    @OneExecution fun showError(e: Throwable)
}

class AddressesConfirmationViewState : CommandViewState<AddressesConfirmationView>(), AddressesConfirmationView {
    override fun showInitialMode(mode: AddressesMode) = command("showInitialMode", AddToEndSingleStrategy) { it.showInitialMode(mode) }
    override fun showAddress(address: DeliveryAddress) = command("showAddress", AddToEndSingleStrategy) { it.showAddress(address) }
    override fun showAddressChangedWarning() = command("showAddressChangedWarning", OneExecutionStrategy) { it.showAddressChangedWarning() }
    override fun showState(state: AddressesConfirmationState) = command("showState", OneExecutionStrategy) { it.showState(state) }
    override fun showSaved() = command("showSaved", OneExecutionStrategy) { it.showSaved() }
    override fun showError(e: Throwable) = command("showError", OneExecutionStrategy) { it.showError(e) }
}
