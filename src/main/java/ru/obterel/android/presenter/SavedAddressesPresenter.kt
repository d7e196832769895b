/*
 * Loads the user's addresses into the list and deletes an address when it is swiped away. Every
 * change ends in a full reload through loadAddresses. After an edit, that reload also tells the
 * view which row, if any, to redraw. A swipe that cannot be carried out asks the view to restore
 * the row at its position.
 */
package ru.obterel.android.presenter

import domain.DeleteAddressByIdUseCase
import domain.GetUserAddressesUseCase
import javax.inject.Inject
import model.GeoAddress
import moxy.InjectViewState
import mvp.SavedAddressesView
import usecase.UseCaseCallback

/** The saved addresses (GET address); a swiped one is deleted (POST address/delete). */
@InjectViewState
class SavedAddressesPresenter @Inject constructor(
    private val getUserAddressesUseCase: GetUserAddressesUseCase,
    private val deleteAddressByIdUseCase: DeleteAddressByIdUseCase
) : BasePresenter<SavedAddressesView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadAddresses(null)
    }

    /** Loads the list again; the address [updatedId] is redrawn. */
    private fun loadAddresses(updatedId: Int?) {
        viewState.showLoading(true)
        getUserAddressesUseCase.execute(object : UseCaseCallback<List<GeoAddress>> {
            override fun onSuccess(result: List<GeoAddress>) {
                viewState.showLoading(false)
                // The index is passed only when updatedId is set and found. For example, id 7 at
                // position 2 gives 2, and an id that is no longer listed gives null.
                viewState.showAddresses(result, result.indexOfFirst { it.id == updatedId }.takeIf { updatedId != null && it >= 0 })
            }

            override fun onError(error: Throwable) {
                viewState.showLoading(false)
                // A failed load shows an empty list rather than keeping the old one.
                viewState.showAddresses(emptyList(), null)
            }
        }, null)
    }

    fun onAddressSwiped(address: GeoAddress?, position: Int) {
        // An address without an id cannot be deleted, so the swiped row is put back.
        val id = address?.id ?: return viewState.refreshAddress(position)
        deleteAddressByIdUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                // A false answer counts as a refusal: the row is restored and the list is not
                // reloaded.
                if (result) loadAddresses(null) else viewState.refreshAddress(position)
            }

            override fun onError(error: Throwable) {
                viewState.refreshAddress(position)
            }
        }, DeleteAddressByIdUseCase.Params(id))
    }

    /**
     * Passing the edited id makes the reload point the view at that address's new position.
     */
    fun onAddressEdited(id: Int?) {
        loadAddresses(id)
    }
}

class `SavedAddressesPresenter$$ViewStateProvider` : moxy.ViewStateProvider() {
    override fun getViewState(): moxy.viewstate.MvpViewState<out moxy.MvpView> = mvp.SavedAddressesViewState()
}
