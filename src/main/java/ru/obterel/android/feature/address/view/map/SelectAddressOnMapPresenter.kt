/*
 * Drives a screen where the user picks a delivery or pickup address on a map and confirms it for
 * the cart. Start data comes from GetMapStartInfoUseCase. It fills a city table and an
 * AddressStateStore that holds the cart, delivery type and current address. Every later action
 * reads and updates that store. A located address is completed step by step: handleAddress picks
 * the first missing piece (delivery address, coordinates or price/time), and each loader copies
 * the result into the address and calls handleAddress again. Lookups go into subscriptionHolder,
 * so cancelRequests can drop them all when the delivery type changes or the presenter is
 * destroyed.
 */
package ru.obterel.android.feature.address.view.map

import delivery.SetDeliveryTypeUseCase
import delivery.SetDeliveryTypeUseCase.SetDeliveryTypeRequest
import delivery.GetAddressByLocationUseCase
import delivery.GetMapStartInfoUseCase
import delivery.GetMapStartInfoUseCase.MapStartInfo
import schedulers.MainThreadSchedulers
import disposables.DisposableHolder
import delivery.AddressChangeType
import models.City
import delivery.DeliveryAddress
import model.DeliveryMethod.DeliveryType
import delivery.PriceTimeInfo
import delivery.SetDeliveryTypeResult
import errors.AddressException
import delivery.AddressRepository
import models.AddressState
import models.AddressState.DepartmentState
import models.AddressState.LocatedAddressState
import models.AddressState.LocatedAddressState.GeoLocationState
import models.AddressState.LocatedAddressState.SavedAddressState
import models.AddressStates
import views.SelectAddressOnMapView
import usecase.UseCaseCallback
import usecase.subscribe
import usecase.subscribeWith
import delivery.AddressStateStore
import background.IoSchedulers
import javax.inject.Inject
import moxy.InjectViewState
import ru.obterel.android.R
import ru.obterel.android.presenter.BasePresenter
import location.GeoPoint
import location.GeoUtils
import analytics.AnalyticsUtility
import stoplist.DeliveryPointMapper
import util.DisposableUtils

@InjectViewState
class SelectAddressOnMapPresenter @Inject constructor(
    private val analyticsUtility: AnalyticsUtility,
    private val getMapStartInfoUseCase: GetMapStartInfoUseCase,
    private val getAddressByLocationUseCase: GetAddressByLocationUseCase,
    private val setDeliveryTypeUseCase: SetDeliveryTypeUseCase,
    private val repository: AddressRepository,
) : BasePresenter<SelectAddressOnMapView>() {

    private var locationEnabled = false
    /**
     * City table keyed by City.id(), rebuilt on each start-info load; showCityPicker, selectCity
     * and onCitySelected only accept ids found here.
     */
    private var citiesById: Map<Int, City> = emptyMap()
    /**
     * Stays -1 until applyMapStartInfo finds a valid city; every request and city comparison uses
     * this id.
     */
    private var currentCityId: Int = -1
    private val stateHolder: AddressStateStore by lazy {
        AddressStateStore()
    }
    private val subscriptionHolder: DisposableHolder by lazy {
        DisposableHolder()
    }

    /**
     * Resolves the starting city, then hands the cart and saved addresses to the store before
     * applyCity reads them back.
     */
    private fun applyMapStartInfo(mapStartInfo: MapStartInfo) {
        val initialLocation = mapStartInfo.geoPoint()
        val deliveryAddresses = mapStartInfo.deliveryAddresses()
        val savedCities = mapStartInfo.cities()
        val cart = mapStartInfo.cart()
        this.citiesById = savedCities.associateBy { city -> city.id() }
        // The city is taken from the cart first, then the first city in the table, then 1.
        // Example: cart.cityId null and cities [5, 7] gives 5. With an empty city list it falls to
        // 1, which the containsKey check rejects, so the error view is shown.
        val selectedCityId = cart.cityId ?: citiesById.keys.firstOrNull() ?: 1
        if (citiesById.containsKey(selectedCityId)) {
            stateHolder.initialize(cart, initialLocation, deliveryAddresses)
            val city = citiesById[selectedCityId]
            if (city != null) {
                currentCityId = selectedCityId
                // Both delivery types are offered whatever the city; the store decides which one
                // is active.
                viewState.showDeliveryTypes(listOf(DeliveryType.DELIVERY, DeliveryType.SELF))
                stateHolder.setCity(city)
                applyCity(city)
            }
        } else {
            viewState.setErrorVisible(true)
        }
    }

    /**
     * Does nothing when the store has no current address, so the view keeps what it last showed.
     */
    private fun showCurrentAddress() {
        val address = stateHolder.currentAddress()
        if (address != null) {
            viewState.showAddress(address)
        }
    }

    /**
     * Exactly one of userAddress and departmentId is expected to be non-null, as the three
     * branches of confirmAddress pass them. City and delivery type come from presenter and store
     * state at call time, not from the address.
     */
    private fun buildDeliveryRequest(
        userAddress: DeliveryAddress?,
        departmentId: Int?
    ): SetDeliveryTypeRequest {
        return SetDeliveryTypeRequest(
            currentCityId,
            stateHolder.deliveryType(),
            departmentId,
            userAddress,
            false,
            AddressChangeType.REMOVE
        )
    }

    /**
     * Its subscription is not kept in subscriptionHolder, so cancelRequests does not stop it; it
     * can run again through reloadMapStartInfo.
     */
    private fun loadMapStartInfo() {
        val observable = getMapStartInfoUseCase.execute()
        observable.subscribe(object : UseCaseCallback<MapStartInfo> {
            override fun onStart() {
                viewState.setLoading(true)
            }

            override fun onSuccess(response: MapStartInfo) {
                // Hidden first, so a city missing from the list can show it again.
                viewState.setErrorVisible(false)
                applyMapStartInfo(response)
                viewState.setLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.setErrorVisible(true)
                viewState.setLoading(false)
            }
        })
    }

    // A move counts only when the distance is known and exceeds 10.
    private fun isMovedSignificantly(currentLocation: GeoPoint?, newLocation: GeoPoint): Boolean {
        // With no previous point, any new point counts as a move, so the first camera position
        // always produces an address.
        if (currentLocation == null) {
            return true
        }
        val distance = GeoUtils.distanceBetween(
            currentLocation.latitude(),
            currentLocation.longitude(),
            newLocation.latitude(),
            newLocation.longitude()
        )
        // A null distance counts as no move. Example: 10 gives false and 10.5 gives true, so the
        // check is strictly greater than.
        return distance != null && distance > 10
    }

    /**
     * Turns the address's point into a delivery address for the current city. It returns early
     * when there is no point, so it relies on handleAddress only calling it for addresses that
     * have one.
     */
    private fun loadGeoAddress(address: LocatedAddressState) {
        val location = address.geoPoint() ?: return
        val observable = getAddressByLocationUseCase.execute(
            location.latitude(),
            location.longitude(),
            currentCityId,
            true
        )
        val subscription = observable.subscribeWith(object : UseCaseCallback<DeliveryAddress> {
            override fun onStart() {
                viewState.setAddressLoading(true)
            }

            override fun onSuccess(geoAddress: DeliveryAddress) {
                viewState.setAddressLoading(false)
                // The copy keeps the address's own subtype. Only GeoLocationState takes the
                // building, with null becoming an empty string, and only SavedAddressState takes
                // the apartment.
                val addressState: LocatedAddressState = when (address) {
                    is GeoLocationState -> {
                        // Falls back to the current city when the lookup returns no city id;
                        // showAddress later switches cities if this id differs.
                        val cityId = geoAddress.cityId() ?: currentCityId
                        address.copy(
                            cityId = cityId,
                            deliveryAddress = geoAddress,
                            priceTimeInfo = geoAddress.priceTimeInfo(),
                            street = geoAddress.street(),
                            building = geoAddress.building() ?: ""
                        )
                    }
                    is SavedAddressState -> {
                        val cityId = geoAddress.cityId() ?: currentCityId
                        address.copy(
                            cityId = cityId,
                            deliveryAddress = geoAddress,
                            priceTimeInfo = geoAddress.priceTimeInfo(),
                            street = geoAddress.street(),
                            apartment = geoAddress.apartment()
                        )
                    }
                }
                // Goes back into handleAddress so the next missing piece, usually price and time,
                // is requested.
                handleAddress(addressState)
            }

            override fun onError(e: Throwable) {
                viewState.setAddressLoading(false)
                // An AddressException that carries an address still shows that address with a "no
                // address" message. Without one, only its text is shown. Any other error is
                // reported as a connection problem.
                if (e is AddressException) {
                    val exAddress = e.deliveryAddress()
                    if (exAddress != null) {
                        viewState.showAddress(AddressStates.fromAddress(exAddress))
                        viewState.showMessageRes(R.string.no_address)
                    } else {
                        viewState.showMessage(e.message.orEmpty())
                    }
                } else {
                    viewState.showMessageRes(R.string.error_connection)
                }
            }
        })
        // Registering with the holder lets changeDeliveryType and onDestroy cancel the request
        // before its callback touches the view or store.
        DisposableUtils.addTo(subscription, subscriptionHolder)
    }

    /**
     * Fetches price and delivery time for the point; the lookup runs on the IO scheduler and its
     * results are handled on the main thread.
     */
    private fun loadPriceTime(address: LocatedAddressState) {
        val location = address.geoPoint() ?: return
        val observable = repository.getPriceTime(location.latitude(), location.longitude())
        val subscription = observable
            .subscribeOn(IoSchedulers.io())
            .observeOn(MainThreadSchedulers.mainThread())
            .subscribeWith(object : UseCaseCallback<PriceTimeInfo> {
                override fun onStart() {
                    viewState.setAddressLoading(true)
                }

                override fun onSuccess(info: PriceTimeInfo) {
                    viewState.setAddressLoading(false)
                    // Only priceTimeInfo changes, so handleAddress next finds nothing to fetch or
                    // passes the address on for display.
                    val addressState: LocatedAddressState = when (address) {
                        is GeoLocationState -> address.copy(priceTimeInfo = info)
                        is SavedAddressState -> address.copy(priceTimeInfo = info)
                    }
                    handleAddress(addressState)
                }

                override fun onError(e: Throwable) {
                    viewState.setAddressLoading(false)
                    viewState.showMessage(e.message.orEmpty())
                }
            })
        DisposableUtils.addTo(subscription, subscriptionHolder)
    }

    /**
     * Needs a delivery address, such as a saved one without a point, and resolves it to a point
     * for the current city.
     */
    private fun loadCoordinates(address: LocatedAddressState) {
        val deliveryAddress = address.deliveryAddress() ?: return
        val observable =
            repository.getCoordinates(currentCityId, deliveryAddress)
        val subscription = observable
            .subscribeOn(IoSchedulers.io())
            .observeOn(MainThreadSchedulers.mainThread())
            .subscribeWith(object : UseCaseCallback<Pair<Double, Double>> {
                override fun onStart() {
                    viewState.setAddressLoading(true)
                }

                override fun onSuccess(coordinates: Pair<Double, Double>) {
                    viewState.setAddressLoading(false)
                    // The Pair is read as first = latitude and second = longitude, matching the
                    // GeoPoint constructor order used in onCoordinatesChanged.
                    val location = GeoPoint(coordinates.first, coordinates.second)
                    val addressState: LocatedAddressState = when (address) {
                        is GeoLocationState -> address.copy(geoPoint = location)
                        is SavedAddressState -> address.copy(geoPoint = location)
                    }
                    handleAddress(addressState)
                }

                override fun onError(e: Throwable) {
                    viewState.setAddressLoading(false)
                    viewState.showMessage(e.message.orEmpty())
                }
            })
        DisposableUtils.addTo(subscription, subscriptionHolder)
    }

    // Fills in the missing parts of a located address one request at a time.
    private fun handleAddress(address: LocatedAddressState) {
        // Order matters: the delivery address comes before coordinates, and coordinates before
        // price/time. Each loader finishes by calling back here. When isLocated is true and all
        // three pieces are present, no branch runs, so nothing is stored or shown.
        if (address.isLocated) {
            if (address.deliveryAddress() == null) {
                loadGeoAddress(address)
            } else if (address.geoPoint() == null) {
                loadCoordinates(address)
            } else if (address.priceTimeInfo() == null) {
                loadPriceTime(address)
            }
        } else {
            // Only addresses whose isLocated is false reach the store and the view, through
            // showAddress with no map move.
            showAddress(address, false)
        }
    }

    private fun trackDeliveryType(deliveryType: DeliveryType) {
        analyticsUtility.trackDeliveryType(deliveryType)
    }

    /**
     * Pushes the whole city view state from the store. A saved address is shown with a map move,
     * which also starts its resolution if it still counts as located.
     */
    private fun applyCity(currentCity: City) {
        viewState.showCurrentCityName(currentCity.name())
        viewState.setCityInfo(stateHolder.cityInfo())
        viewState.showAddresses(stateHolder.deliveryType(), stateHolder.addresses())
        viewState.updateDeliveryType(stateHolder.deliveryType())
        val savedAddress = stateHolder.savedAddress()
        if (savedAddress != null) {
            showAddress(savedAddress, true)
        }
    }

    /**
     * Called from showAddress after an address is stored, so an address in another city switches
     * the screen to that city. An unknown id is ignored.
     */
    private fun selectCity(newCityId: Int) {
        if (currentCityId != newCityId) {
            val city = citiesById[newCityId]
            if (city != null) {
                currentCityId = newCityId
                stateHolder.selectCity(city)
                applyCity(city)
            }
        }
    }

    /**
     * Sends the delivery type as its enum ordinal, together with the current city and point (which
     * may be null), to the search view.
     */
    fun showDeliveryTypeState() {
        viewState.showDeliverySearch(
            stateHolder.deliveryType().ordinal, currentCityId,
            stateHolder.currentAddress()?.geoPoint()
        )
    }

    fun showCityPicker() {
        // The picker is skipped when there is only one city or none.
        if (citiesById.size > 1) {
            viewState.showCitySelector(currentCityId)
        }
    }

    /**
     * In-flight lookups are cancelled first, so a result started under the old type cannot
     * overwrite the address picked for the new one.
     */
    fun changeDeliveryType(newType: DeliveryType) {
        if (newType != stateHolder.deliveryType()) {
            cancelRequests()
            stateHolder.setDeliveryType(newType)
            viewState.showAddresses(stateHolder.deliveryType(), stateHolder.addresses())
            viewState.updateDeliveryType(stateHolder.deliveryType())
            val address = stateHolder.currentAddress()
            if (address != null) {
                showAddress(address, true)
            }
        }
    }

    /**
     * Only the holder's current disposable is disposed, and only when it is not already disposed.
     */
    fun cancelRequests() {
        val disposable = subscriptionHolder.disposable()
        if (disposable != null && !disposable.isDisposed) {
            subscriptionHolder.disposable()?.dispose()
        }
    }

    fun setLocationEnabled(isLocationEnabled: Boolean) {
        locationEnabled = isLocationEnabled
    }

    fun reloadMapStartInfo() {
        loadMapStartInfo()
    }

    fun loadCurrentLocation() {
        // Puts the device location into the store and starts resolving it as a new geo address,
        // with the map moved to it.
        val observable = repository.currentLocation()
        val subscription = observable
            .subscribeOn(IoSchedulers.io())
            .observeOn(MainThreadSchedulers.mainThread())
            .subscribeWith(object : UseCaseCallback<GeoPoint> {
                override fun onStart() {
                    viewState.setAddressLoading(true)
                }

                override fun onSuccess(location: GeoPoint) {
                    viewState.setAddressLoading(false)
                    stateHolder.setLocation(location)
                    showAddress(GeoLocationState(location), true)
                }

                override fun onError(e: Throwable) {
                    viewState.setAddressLoading(false)
                    viewState.showMessage(e.message.orEmpty())
                }
            })
        DisposableUtils.addTo(subscription, subscriptionHolder)
    }

    override fun onDestroy() {
        // Stops pending lookups before the base presenter shuts down, so no callback reaches the
        // view afterwards.
        cancelRequests()
        super.onDestroy()
    }

    override fun onFirstViewAttach() {
        // Runs once for the first attached view; later attachments rely on the view state Moxy
        // keeps.
        loadMapStartInfo()
    }

    /**
     * Only an address whose isLocated is false may be confirmed. A GeoLocationState here must
     * already have a delivery address.
     */
    fun confirmAddress() {
        val address = stateHolder.currentAddress()
        if (address != null && !address.isLocated) {
            val request: SetDeliveryTypeRequest = when (address) {
                is DepartmentState -> buildDeliveryRequest(null, address.departmentId())
                is GeoLocationState -> buildDeliveryRequest(address.deliveryAddress()!!, null)
                is SavedAddressState -> buildDeliveryRequest(address.deliveryAddress(), null)
            }
            viewState.setLoading(true)
            val callback: UseCaseCallback<SetDeliveryTypeResult> =
                object : UseCaseCallback<SetDeliveryTypeResult> {
                    override fun onSuccess(result: SetDeliveryTypeResult) {
                        // Tracks the type stored in the request, so a type change during the call
                        // does not affect what is tracked.
                        trackDeliveryType(request.deliveryType())
                        viewState.setLoading(false)
                        viewState.setCheckoutLoading(false)
                        val cartItems = result.cartItems()
                        // Cart items that come back are shown as a stop list instead of leaving
                        // the screen. A null or empty list means success and closes the screen.
                        if (cartItems != null && !cartItems.isEmpty()) {
                            viewState.showStopList(cartItems.map(DeliveryPointMapper::map))
                        } else {
                            viewState.goBack(true)
                        }
                    }

                    override fun onError(e: Throwable) {
                        viewState.setLoading(false)
                        viewState.showMessage(e.message.orEmpty())
                    }
                }
            setDeliveryTypeUseCase.execute(callback, request)
        } else {
            // Shown when there is no current address or it still counts as located.
            viewState.showMessage("Не удалось получить информацию о адресе")
        }
    }

    /**
     * Called as the map moves. Small moves re-show the stored address; larger ones start a new geo
     * lookup without moving the camera back.
     */
    fun onCoordinatesChanged(lat: Double, lng: Double) {
        val location = GeoPoint(lat, lng)
        if (isMovedSignificantly(
                stateHolder.currentAddress()?.geoPoint(),
                location
            )
        ) {
            showAddress(GeoLocationState(location), false)
        } else {
            showCurrentAddress()
        }
    }

    fun showAddress(address: AddressState, shouldShowLocationFirst: Boolean) {
        // The map only jumps to the address in DELIVERY mode and only when the address has a
        // point.
        if (shouldShowLocationFirst && stateHolder.deliveryType() === DeliveryType.DELIVERY) {
            val location = address.geoPoint()
            if (location != null) {
                viewState.showAddressOnMap(location)
            }
        }
        // A located address goes through resolution and is stored only when a loader later passes
        // it back here. Anything else is stored at once, displayed, and can change the city.
        if (address is LocatedAddressState && address.isLocated) {
            handleAddress(address)
        } else {
            stateHolder.setAddress(address)
            showCurrentAddress()
            selectCity(address.cityId())
        }
    }

    /**
     * Uses stateHolder.changeCity, while selectCity uses stateHolder.selectCity; both ignore the
     * current id and unknown ids.
     */
    fun onCitySelected(newCityID: Int) {
        if (currentCityId != newCityID) {
            val city = citiesById[newCityID]
            if (city != null) {
                currentCityId = newCityID
                stateHolder.changeCity(city)
                applyCity(city)
            }
        }
    }
}
