/*
 * Declares the saved addresses screen's view calls and their Moxy view state.
 */
package mvp

import model.GeoAddress
import moxy.MvpView

/** The user's saved addresses. */
interface SavedAddressesView : MvpView {
    fun showLoading(isLoading: Boolean)
    /**
     * updatePosition may be null.
     */
    fun showAddresses(addresses: List<GeoAddress>, updatePosition: Int?)
    fun refreshAddress(position: Int)
}

class SavedAddressesViewState : CommandViewState<SavedAddressesView>(), SavedAddressesView {
    /**
     * Only the latest loading flag is kept for a view that attaches later.
     */
    override fun showLoading(isLoading: Boolean) = command("showLoading", AddToEndSingle) { it.showLoading(isLoading) }
    /**
     * The latest list is kept together with its updatePosition, so a reattached view gets both
     * again.
     */
    override fun showAddresses(addresses: List<GeoAddress>, updatePosition: Int?) =
        command("showAddresses", AddToEndSingle) { it.showAddresses(addresses, updatePosition) }
    /**
     * A refresh of one row is sent once and is not replayed.
     */
    override fun refreshAddress(position: Int) = command("refreshAddress", OneExecution) { it.refreshAddress(position) }
}
