/*
 * Holds the latest cart. A new observer gets it at once, and value stays null until the first cart
 * arrives.
 */
package cart

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton
import models.Cart

/** The last cart the backend answered with; screens showing the cart follow it. */
@Singleton
class CartSubject @Inject constructor() {
    private val subject = BehaviorSubject.create<Cart>()

    val value: Cart? get() = subject.value

    fun onNext(cart: Cart) = subject.onNext(cart)

    fun observe(): Observable<Cart> = subject
}
