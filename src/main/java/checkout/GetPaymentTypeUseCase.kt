/*
 * Reads the cart with the same call and flag as GetLastObtainedCartUseCase. Its paymentType code
 * is turned into a PaymentMethod.Type wrapped in a result.
 */
package checkout

import cart.sharedCartToken
import entity.PaymentMethod
import io.reactivex.Single
import payment.PaymentTypeResult
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase
import javax.inject.Inject

/** The payment type chosen in the cart (GET cart). */
class GetPaymentTypeUseCase @Inject constructor(private val api: ApiMethods, private val cache: AppCache) :
    UseCase<PaymentTypeResult, Unit>() {
    /**
     * Nothing is pushed to CartSubject; only the payment code of the cart is kept.
     */
    override fun build(params: Unit?): Single<PaymentTypeResult> =
        api.getCartEntity(cache.sharedCartToken(), false).map { PaymentTypeResult(PaymentMethod.Type.fromCode(it.paymentType)) }
}
