/*
 * Holds the map screen's choice in memory: initialize seeds it from the cart and the loaded
 * addresses, the setters change the city, type and addresses, and the getters pick what to show
 * for the current type. initialize sets no city, so setCity or selectCity must run before
 * addresses, department, savedAddress and cityInfo can work on a city.
 */
package delivery

import location.GeoPoint
import model.DeliveryMethod.DeliveryType
import models.AddressState
import models.AddressState.DepartmentState
import models.AddressState.LocatedAddressState
import models.AddressState.LocatedAddressState.SavedAddressState
import models.Cart
import models.City

/**
 * The map screen's choice: the delivery type, the city, the delivery address and the pickup
 * department. The current address is the one of the current type.
 */
class AddressStateStore {
    private var deliveryType = DeliveryType.DELIVERY
    private var city: City? = null
    private var addresses: List<AddressState> = emptyList()
    private var deliveryAddress: LocatedAddressState? = null
    private var department: DepartmentState? = null

    fun initialize(cart: Cart, initialLocation: GeoPoint?, deliveryAddresses: List<AddressState>) {
        deliveryType = cart.deliveryMethod?.type ?: DeliveryType.DELIVERY
        addresses = deliveryAddresses
        // The pickup department is the one whose id matches the cart's departmentId, or null if
        // none does.
        department = deliveryAddresses.filterIsInstance<DepartmentState>().firstOrNull { it.departmentId() == cart.departmentId }
        deliveryAddress = initialLocation?.let { LocatedAddressState.GeoLocationState(it) }
    }

    fun setCity(city: City) {
        this.city = city
    }

    /**
     * Works like setCity: the chosen address and department are kept.
     */
    fun selectCity(city: City) = setCity(city)

    /** Another city: the address and department chosen in the old one are dropped. */
    fun changeCity(city: City) {
        this.city = city
        deliveryAddress = null
        department = null
    }

    fun deliveryType(): DeliveryType = deliveryType

    fun setDeliveryType(type: DeliveryType) {
        deliveryType = type
    }

    fun setLocation(location: GeoPoint) {}

    /**
     * Departments go to the pickup slot and located addresses to the delivery slot, so each type
     * keeps its own choice.
     */
    fun setAddress(address: AddressState) {
        when (address) {
            is DepartmentState -> department = address
            is LocatedAddressState -> deliveryAddress = address
        }
    }

    /** Saved addresses for delivery, departments for pickup, of the current city. */
    fun addresses(): List<AddressState> = addresses.filter { it.cityId() == city?.id && (it is DepartmentState) != (deliveryType == DeliveryType.DELIVERY) }

    /**
     * Falls back to the city's first department when none is chosen.
     */
    fun department(): DepartmentState? = department ?: addresses.filterIsInstance<DepartmentState>().firstOrNull { it.cityId() == city?.id }


    /**
     * In DELIVERY mode this is the chosen delivery address, which may be null; otherwise it is the
     * chosen department or the city's first one.
     */
    fun currentAddress(): AddressState? = if (deliveryType == DeliveryType.DELIVERY) deliveryAddress else department()

    /** The address to show first: the chosen one, else the first saved address (delivery) or department (pickup) of the city. */
    fun savedAddress(): AddressState? = currentAddress()
        ?: addresses().firstOrNull()
        ?: city?.let { LocatedAddressState.GeoLocationState(GeoPoint(it.latitude, it.longitude), it.id) }

    /** The city's delivery price and minimum order. */
    fun cityInfo(): PriceTimeInfo? = city?.let { PriceTimeInfo(it.deliveryPrice.toFloat(), null, it.minSum.toFloat()) }
}
