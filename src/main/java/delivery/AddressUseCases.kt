/*
 * Serves the address and delivery calls for the map screen: AddressRepository wraps geocoding,
 * delivery terms and the device location, GetMapStartInfoUseCase loads everything the map opens
 * with in one go, GetAddressByLocationUseCase turns a point into an address, and
 * SetDeliveryTypeUseCase stores the choice on the backend's cart and mirrors it into AppCache and
 * CartSubject. Most calls share onMain for error mapping and threads.
 */
package delivery

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import cart.CartSubject
import cart.sharedCartToken
import errors.AddressException
import errors.ApiError
import errors.asApiError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import location.GeoPoint
import model.DeliveryMethod.DeliveryType
import models.AddressState
import models.AddressState.DepartmentState
import models.AddressStates
import models.Cart
import models.CartItem
import models.City
import request.AddressByCoordinatesBody
import request.CoordinatesRequestBody
import request.OrderTypeBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/**
 * Maps every error through asApiError, runs the call on the io scheduler and delivers the result
 * on the main thread.
 */
private fun <T> Single<T>.onMain(): Single<T> = onErrorResumeNext { e: Throwable -> Single.error(e.asApiError()) }
    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** The backend's geocoding and delivery terms at a point, and the device's location. */
class AddressRepository @Inject constructor(private val api: ApiMethods, private val context: Context) {
    // Applies no schedulers, so the caller picks the threads.
    fun getPriceTime(lat: Double, lon: Double): Single<PriceTimeInfo> =
        api.getPriceTime(lat, lon).map { PriceTimeInfo(it.deliveryPrice, it.deliveryMinutes, it.minOrderAmount) }

    /** Latitude and longitude of the address's street (POST geo/coordinates). */
    fun getCoordinates(cityId: Int, address: DeliveryAddress): Single<Pair<Double, Double>> =
        api.getCoordinates(CoordinatesRequestBody(cityId, address.street, address.house)).map { it.latitude to it.longitude }

    /** The last known location of the device. */
    @SuppressLint("MissingPermission")
    fun currentLocation(): Single<GeoPoint> = Single.fromCallable {
        // Needs a location permission granted beforehand, because LocationManager throws
        // SecurityException without one.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the first enabled provider that has a cached fix and does not wait for a new one;
        // if no provider has one, the thrown exception becomes the Single's error.
        val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            ?: throw IllegalStateException("Не удалось определить местоположение")
        GeoPoint(location.latitude, location.longitude)
    }
}

/** The address at a point (POST geo/address); a point outside every zone is an [AddressException]. */
class GetAddressByLocationUseCase @Inject constructor(private val api: ApiMethods) {
    /**
     * A cityId of 0 or less is sent as null. API errors become an AddressException with the same
     * message, and other errors pass through unchanged.
     */
    fun execute(lat: Double, lon: Double, cityId: Int, withPriceTime: Boolean): Single<DeliveryAddress> =
        api.getAddressByCoordinates(AddressByCoordinatesBody(lat, lon, cityId.takeIf { it > 0 }))
            .onErrorResumeNext { e: Throwable ->
                val error = e.asApiError()
                Single.error(if (error is ApiError) AddressException(error.message) else error)
            }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/** What the map opens with: the cart, the cities, saved addresses and departments, and the start point. */
class GetMapStartInfoUseCase @Inject constructor(private val api: ApiMethods, private val cache: AppCache) {
    class MapStartInfo(
        private val cart: Cart,
        private val cities: List<City>,
        private val deliveryAddresses: List<AddressState>,
        private val geoPoint: GeoPoint?
    ) {
        fun cart() = cart
        fun cities() = cities
        fun deliveryAddresses() = deliveryAddresses
        fun geoPoint() = geoPoint
    }

    /**
     * The zip succeeds only when all four calls do; only the saved addresses fall back, to a
     * default UserAddresses, so a failed address call still opens the map.
     */
    fun execute(): Single<MapStartInfo> = Single.zip(
        api.getCartEntity(cache.sharedCartToken(), false),
        api.cities(),
        api.getUserAddresses(null, null).onErrorReturnItem(response.UserAddresses()),
        api.getDepartments(null)
    ) { cart, cities, saved, departments ->
        val states = saved.addresses.map { AddressStates.fromAddress(it) } +
            departments.departments.filter { it.isVisible }.map { DepartmentState(it) }
        // The start point is the cached cart address only if it has a street and lies in the
        // cart's city; otherwise it is null.
        val point = cache.cartAddress?.takeIf { it.street != null && it.cityId == cart.cityId }?.let { GeoPoint(it.latitude, it.longitude) }
        // The list holds the saved addresses first, then the visible departments.
        MapStartInfo(cart, cities.cities, states, point)
    }.onMain()
}

enum class AddressChangeType { REMOVE, KEEP }

/**
 * Both parts may be null when the response lacks them.
 */
class SetDeliveryTypeResult(private val cart: Cart?, private val cartItems: List<CartItem>?) {
    fun cart() = cart
    fun cartItems() = cartItems
}

/** Sets the cart's delivery type, city and address or department (POST cart/delivery). */
class SetDeliveryTypeUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<SetDeliveryTypeResult, SetDeliveryTypeUseCase.SetDeliveryTypeRequest>() {
    class SetDeliveryTypeRequest(
        private val cityId: Int,
        private val deliveryType: DeliveryType,
        private val departmentId: Int?,
        private val address: DeliveryAddress?,
        private val keepTime: Boolean,
        private val changeType: AddressChangeType
    ) {
        fun cityId() = cityId
        fun deliveryType() = deliveryType
        fun departmentId() = departmentId
        fun address() = address
    }

    override fun build(params: SetDeliveryTypeRequest?): Single<SetDeliveryTypeResult> {
        // A null request throws NullPointerException.
        val request = params!!
        return api.setOrderType(
            cache.sharedCartToken(), cache.getScreenWidth(),
            OrderTypeBody(request.cityId(), request.deliveryType(), request.departmentId(), request.address())
        ).map { result ->
            result.cart?.let(cartSubject::onNext)
            // Runs only after the backend accepts the change: the cart goes to CartSubject when
            // present, then the city, the type name and, if set, the address are cached.
            cache.setCityId(request.cityId())
            cache.setDeliveryType(request.deliveryType().name)
            request.address()?.let(cache::setCartAddress)
            SetDeliveryTypeResult(result.cart, result.cartItems)
        }
    }
}
