/*
 * Carries the delivery map screen from presenter to view: SelectAddressOnMapViewState turns each
 * call into a command tagged with the method name and relays it. Lasting screen content goes under
 * AddToEndSingle: the address, the addresses per delivery type, the type list and current type,
 * the city name and info, the map position, and the loading and error flags. Openings, navigation,
 * the stop list and messages go under OneExecution.
 */
package views

import delivery.PriceTimeInfo
import location.AddressLocation
import model.DeliveryMethod.DeliveryType
import models.AddressState
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution
import stoplist.DeliveryPointItem

/** The map where the user picks delivery or pickup and its address. */
interface SelectAddressOnMapView : MvpView {
    fun setErrorVisible(value: Boolean)
    fun setCheckoutLoading(value: Boolean)
    fun showAddress(addressModel: AddressState)
    /**
     * Addresses always arrive in one command together with the delivery type they belong to.
     */
    fun showAddresses(deliveryType: DeliveryType, addresses: List<AddressState>)
    fun showDeliveryTypes(list: List<DeliveryType>)
    fun updateDeliveryType(current: DeliveryType)
    fun showCurrentCityName(name: String)
    /**
     * cityId is nullable, so the selector can be opened with no city given.
     */
    fun showCitySelector(cityId: Int?)
    fun showStopList(stopList: List<DeliveryPointItem>)
    fun goBack(showBanners: Boolean)
    fun showAddressOnMap(addressLocation: AddressLocation)
    /**
     * The delivery type is passed as an Int ordinal rather than a DeliveryType, next to the city
     * id and an optional current location.
     */
    fun showDeliverySearch(deliveryTypeOrdinal: Int, currentCityId: Int, currentLocation: AddressLocation?)
    fun setLoading(isLoading: Boolean)
    fun setAddressLoading(isLoading: Boolean)
    /**
     * info may be null and is relayed as is.
     */
    fun setCityInfo(info: PriceTimeInfo?)
    fun showMessage(message: String)
    /**
     * There are two ways of showing a message: showMessage takes the text itself, and
     * showMessageRes takes an Int.
     */
    fun showMessageRes(message: Int)
}

class SelectAddressOnMapViewState : CommandViewState<SelectAddressOnMapView>(), SelectAddressOnMapView {
    override fun setErrorVisible(value: Boolean) = command("setErrorVisible", AddToEndSingle) { it.setErrorVisible(value) }
    override fun setCheckoutLoading(value: Boolean) = command("setCheckoutLoading", AddToEndSingle) { it.setCheckoutLoading(value) }
    override fun showAddress(addressModel: AddressState) = command("showAddress", AddToEndSingle) { it.showAddress(addressModel) }
    override fun showAddresses(deliveryType: DeliveryType, addresses: List<AddressState>) =
        command("showAddresses", AddToEndSingle) { it.showAddresses(deliveryType, addresses) }
    override fun showDeliveryTypes(list: List<DeliveryType>) = command("showDeliveryTypes", AddToEndSingle) { it.showDeliveryTypes(list) }
    override fun updateDeliveryType(current: DeliveryType) = command("updateDeliveryType", AddToEndSingle) { it.updateDeliveryType(current) }
    override fun showCurrentCityName(name: String) = command("showCurrentCityName", AddToEndSingle) { it.showCurrentCityName(name) }
    override fun showCitySelector(cityId: Int?) = command("showCitySelector", OneExecution) { it.showCitySelector(cityId) }
    /**
     * The stop list is OneExecution, unlike the address lists.
     */
    override fun showStopList(stopList: List<DeliveryPointItem>) = command("showStopList", OneExecution) { it.showStopList(stopList) }
    override fun goBack(showBanners: Boolean) = command("goBack", OneExecution) { it.goBack(showBanners) }
    /**
     * The map position shares AddToEndSingle with the other lasting content.
     */
    override fun showAddressOnMap(addressLocation: AddressLocation) = command("showAddressOnMap", AddToEndSingle) { it.showAddressOnMap(addressLocation) }
    override fun showDeliverySearch(deliveryTypeOrdinal: Int, currentCityId: Int, currentLocation: AddressLocation?) =
        command("showDeliverySearch", OneExecution) { it.showDeliverySearch(deliveryTypeOrdinal, currentCityId, currentLocation) }
    override fun setLoading(isLoading: Boolean) = command("setLoading", AddToEndSingle) { it.setLoading(isLoading) }
    override fun setAddressLoading(isLoading: Boolean) = command("setAddressLoading", AddToEndSingle) { it.setAddressLoading(isLoading) }
    override fun setCityInfo(info: PriceTimeInfo?) = command("setCityInfo", AddToEndSingle) { it.setCityInfo(info) }
    override fun showMessage(message: String) = command("showMessage", OneExecution) { it.showMessage(message) }
    override fun showMessageRes(message: Int) = command("showMessageRes", OneExecution) { it.showMessageRes(message) }
}
