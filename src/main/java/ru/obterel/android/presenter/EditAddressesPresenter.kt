/*
 * Edits one delivery address and turns the edits into save or delete requests. setGeoAddress must
 * run before any setter, deleteAddress or saveAddress, because model is lateinit and every other
 * method reads it. Each setter writes straight into that stored object, so the caller's
 * DeliveryAddress is changed in place. saveAddress validates street and house, reports problems
 * through the view state, adjusts private-house fields and hands the model to the update use case.
 * Both requests call onAddressSaved only when the use case returns true.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import domain.DeleteAddressByIdUseCase
import domain.UpdateUserAddressUseCase
import delivery.DeliveryAddress
import javax.inject.Inject
import moxy.InjectViewState
import view.EditAddressesView

@InjectViewState
class EditAddressesPresenter @Inject constructor(private val updateUserAddressUseCase: UpdateUserAddressUseCase, private val deleteAddressByIdUseCase: DeleteAddressByIdUseCase) : BasePresenter<EditAddressesView>() {

    private lateinit var model: DeliveryAddress

    /**
     * A null argument throws at the !! and leaves model as it was, which is still unset on a first
     * call.
     */
    fun setGeoAddress(geoAddress: DeliveryAddress?) {
        model = geoAddress!!
    }

    fun setCity(value: String?) {
        model.city = value
    }

    fun setStreet(value: String?) {
        model.street = value
    }

    fun setHouse(value: String?) {
        model.house = value
    }

    fun setApartment(value: String?) {
        model.apartment = value
    }

    fun setEntrance(value: String?) {
        model.entrance = value
    }

    fun setFloor(value: String?) {
        model.floor = value
    }

    fun setComment(value: String?) {
        model.comment = value
    }

    fun setPrivateHouse(isPrivateHouse: Boolean) {
        model.isPrivateHouse = isPrivateHouse
    }

    fun deleteAddress() {
        // A model without an id is sent as id 0; a false result shows nothing, and only an
        // exception reaches showError.
        deleteAddressByIdUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                if (result) {
                    viewState.onAddressSaved()
                }
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, DeleteAddressByIdUseCase.Params(model.id ?: 0))
    }

    fun saveAddress() {
        // A missing street returns early, but it first also reports a missing house when that
        // check would fail too, so the view can get both errors from one save.
        if (model.street.isNullOrEmpty()) {
            viewState.showError(AddressError.StreetMissing)
            if (model.house.isNullOrEmpty() && !model.isPrivateHouse) {
                viewState.showError(AddressError.HouseMissing)
            }
            return
        }
        // Private houses pass this check with an empty house, which the block below fills in.
        if (model.house.isNullOrEmpty() && !model.isPrivateHouse) {
            viewState.showError(AddressError.HouseMissing)
            return
        }
        // Private houses keep the street, drop the apartment and get a fixed house marker, since
        // validation let an empty house through.
        if (model.isPrivateHouse) {
            model.apartment = null
            model.house = "ч/д"
        }
        // A false result from the update is silent; only a thrown error is shown.
        updateUserAddressUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                if (result) {
                    viewState.onAddressSaved()
                }
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, UpdateUserAddressUseCase.Params(model))
    }
}
