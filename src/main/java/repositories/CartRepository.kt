/*
 * Serves the cart held in CartSubject and asks the backend only when no cart is known yet.
 */
package repositories

import cart.CartSubject
import cart.sharedCartToken
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import models.Cart
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods

/** The cart as the backend last answered it. */
class CartRepository @Inject constructor(
    private val cartSubject: CartSubject,
    private val api: ApiMethods,
    private val cache: AppCache
) {
    /** Every later cart, on the main thread; the cart is loaded first when none is known yet. */
    fun observeCart(observer: Observer<Cart>) {
        // The observer is subscribed before any load, so a cart published by that load comes after
        // it is listening.
        cartSubject.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
        if (cartSubject.value == null) {
            // A failed load goes to this observer's onError; a successful one goes through the
            // subject to every listener.
            api.getCartEntity(cache.sharedCartToken(), null).subscribeOn(Schedulers.io())
                .subscribe(cartSubject::onNext, observer::onError)
        }
    }

    /** The last cart, given at once when there is one. */
    fun getCart(): Observable<Cart> = cartSubject.observe().take(1)
}
