/*
 * Loads and changes the cart on the backend under the Shared-Cart token and pushes every cart the
 * backend answers with to CartSubject. The stop-list check reloads the cart, picks the lines over
 * their limit and hands them to StopListSubject. StopListSubject holds them for the home screen
 * while it is not listening yet. Failures of the check go to LocalCartErrorSubject for the
 * activity.
 */
package cart

import errors.asApiError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import models.Cart
import models.CartItem
import ru.obterel.android.data.cache.AppCache
import request.CartItemRequest
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The Shared-Cart token: the stored one, else this install's id. */
fun AppCache.sharedCartToken(): String = cartToken ?: userUuid

/** Errors of the cart's background calls, shown by the activity. */
@Singleton
class LocalCartErrorSubject @Inject constructor() {
    private val subject = PublishSubject.create<Throwable>()

    fun subscribe(observer: io.reactivex.Observer<Throwable>) =
        subject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)

    fun onNext(error: Throwable) = subject.onNext(error)
}

/**
 * Dishes of the cart over their stop limit, as the activity's check finds them; the home screen shows them. A list
 * found while no one listens (a cold start, before home is up) waits for the first who does, less the lines gone
 * from the cart since (the map's confirmation takes them off).
 */
@Singleton
class StopListSubject @Inject constructor(private val cartSubject: CartSubject) {
    private val subject = PublishSubject.create<List<CartItem>>()
    private var waiting: List<CartItem>? = null

    @Synchronized
    fun observe(): Observable<List<CartItem>> = (waiting
        ?.filter { item -> cartSubject.value?.items?.any { it.id == item.id } != false }?.takeIf { it.isNotEmpty() }
        ?.let { subject.startWith(it) } ?: subject).also { waiting = null }

    @Synchronized
    fun onNext(items: List<CartItem>) {
        // With no observer, the newest list replaces any waiting one. Both methods hold the same
        // lock, so a list is not stored while observe is reading and clearing the waiting one.
        if (subject.hasObservers()) subject.onNext(items) else waiting = items
    }
}

class ObtainCartUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, ObtainCartUseCase.Params>() {
    class Params(val needUpdate: Boolean)

    /**
     * A null params sends needUpdate as null.
     */
    override fun build(params: Params?): Single<Cart> =
        api.getCartEntity(cache.sharedCartToken(), params?.needUpdate).doOnSuccess(cartSubject::onNext)
}

/** Adds a dish to the cart (POST cart/product); a negative count takes it away. */
class AddCartItemUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, CartItemRequest>() {
    override fun build(params: CartItemRequest?): Single<Cart> =
        api.addItemToCart(cache.sharedCartToken(), params!!).doOnSuccess(cartSubject::onNext)
}

/** Loads the cart again; a failure goes to the activity's error display. */
class CheckStopListUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val errors: LocalCartErrorSubject,
    private val stopList: StopListSubject
) : UseCase<Unit, Unit>() {
    override fun build(params: Unit?): Single<Unit> =
        api.getCartEntity(cache.sharedCartToken(), false)
            .map { cart -> cart.items.filter { it.stopLimit != null && it.count > it.stopLimit } }
            .doOnSuccess { if (it.isNotEmpty()) stopList.onNext(it) }.map { }
            .doOnError { errors.onNext(it.asApiError()) }
}

/** Takes one of a dish with these modifiers out of the cart (POST cart/product with count -1). */
class RemoveCartItemUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, CartItemRequest>() {
    override fun build(params: CartItemRequest?): Single<Cart> =
        api.addItemToCart(cache.sharedCartToken(), params!!.copy(count = -params.count)).doOnSuccess(cartSubject::onNext)
}
