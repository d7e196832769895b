/*
 * Both use cases send the cart token kept in the cache to the backend. One reads the cart as it
 * stands. The other posts a payment type and answers with the cart the backend returns.
 */
package cart

import io.reactivex.Single
import javax.inject.Inject
import models.Cart
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The cart as the backend holds it now, without asking it to recount. */
class GetLastObtainedCartUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache
) : UseCase<Cart, Unit>() {
    /**
     * Unlike the promo use cases, the answer is not pushed to CartSubject, so screens watching the
     * cart are not told of it.
     */
    override fun build(params: Unit?): Single<Cart> = api.getCartEntity(cache.sharedCartToken(), false)
}

/** Sets the cart's payment type (POST cart/payment) and answers with the cart. */
class SetPaymentTypeUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache
) : UseCase<Cart, String>() {
    /**
     * A null params is passed into PaymentTypeBody as it is, and the answer is not pushed to
     * CartSubject either.
     */
    override fun build(params: String?): Single<Cart> =
        api.setPaymentType(cache.sharedCartToken(), request.PaymentTypeBody(params))
}
