/*
 * Moxy presenter for confirming a delivery address: the view hands in a DeliveryAddress with
 * setModel, edits it field by field, and submit sends it to updateDeliveryInfoUseCase, caching it
 * in AppCache only after the cart update succeeds. loadDeliveryAddress swaps the model for the
 * address of the last obtained cart when that cart is for delivery. setModel must be called before
 * any setter, submit or loadDeliveryAddress, since model is lateinit and reading it earlier
 * throws.
 */
package ru.obterel.android.presenter

import cart.GetLastObtainedCartUseCase
import cart.UpdateDeliveryInfoUseCase
import view.AddressesConfirmationView
import models.Cart
import delivery.DeliveryAddress
import model.DeliveryMethod
import usecase.UseCaseCallback
import moxy.InjectViewState
import ru.obterel.android.data.cache.AppCache
import addresses.AddressesMode

@InjectViewState
class AddressesConfirmationPresenter(
        private val appCache: AppCache,
        private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
        private val updateDeliveryInfoUseCase: UpdateDeliveryInfoUseCase
) : BasePresenter<AddressesConfirmationView>() {

    private lateinit var model: DeliveryAddress

    /**
     * Called only from the success callback of the cart update, so the cache holds only an address
     * the server accepted.
     */
    private fun persistModel() = appCache.setCartAddress(model)

    fun setCity(value: String?) = model.setCity(value)

    fun setStreet(value: String?) = model.setStreet(value)

    fun setHouse(value: String?) = model.setHouse(value)

    fun setEntrance(value: String?) = model.setEntrance(value)

    fun setComment(value: String) = model.setComment(value)

    fun setPrivateHouse(isPrivateHouse: Boolean) = model.setPrivateHouse(isPrivateHouse)

    fun setModel(geoAddress: DeliveryAddress?) {
        model = geoAddress!!
    }

    fun submit() {
        // A private house passes even with no city; any other address without a city shows the
        // Empty state and sends nothing.
        if (model.city.isNullOrEmpty() && !model.isPrivateHouse)
            viewState.showState(AddressesConfirmationState.Empty)
        else {
            // These changes are written to the model itself before the params are built, so a
            // private house always goes out with no street or entrance and a fixed house marker.
            if (model.isPrivateHouse) {
                model.setStreet(null)
                model.setEntrance(null)
                model.setHouse("ч/д")
            }

            updateDeliveryInfoUseCase.execute(
                    params = DeliveryAddress.DeliveryAddressParams(
                            model.city,
                            model.street,
                            model.house,
                            model.entrance,
                            model.comment
                    ),
                    callback = object : UseCaseCallback<Cart> {
                        override fun onSuccess(cart: Cart) {
                            persistModel()
                            viewState.showSaved()
                        }

                        override fun onError(throwable: Throwable) {
                        }
                    })
        }
    }

    fun loadDeliveryAddress() {
        getLastObtainedCartUseCase.execute(
                callback = object : UseCaseCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        val address = cart.deliveryAddress
                        // Pickup carts and carts without an address return early and leave the
                        // current model unchanged.
                        if (cart.deliveryType !== DeliveryMethod.DeliveryType.DELIVERY || address == null)
                            return

                        viewState.showAddress(address)

                        // The warning needs both fields to differ: an address with the same geoId
                        // but different text shows no warning.
                        if (model.geoId != address.geoId && model.fullAddress != address.fullAddress)
                            viewState.showAddressChangedWarning()

                        // The server's address becomes the model, so a later submit sends it
                        // together with any edits made afterwards.
                        model = address
                    }

                    override fun onError(throwable: Throwable) {
                        viewState.showError(throwable)
                    }
                },
                params = null)
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showInitialMode(AddressesMode.Default.create())
    }

}
