/*
 * Copies a past order into the cart. The backend answers with the whole new cart, which is pushed
 * to CartSubject. Only the cart's list of unavailable items is handed back to the caller, wrapped
 * in OrderItemsResult.
 */
package cart

import delivery.AddressChangeType
import entity.OrderItemsResult
import io.reactivex.Single
import order.RepeatOrderBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase
import javax.inject.Inject

/** Puts an order's dishes into the cart (POST cart/repeatLastOrder); answers with the dishes the cart could not take. */
class RepeatOrderUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<OrderItemsResult, RepeatOrderUseCase.RepeatOrderParams>() {
    data class RepeatOrderParams(val isReplaceCart: Boolean, val orderId: String, val addressChangeType: AddressChangeType)

    /**
     * doOnSuccess runs before map, so observers get the full cart while the caller sees only what
     * could not be added. A null params throws before the request.
     */
    override fun build(params: RepeatOrderParams?): Single<OrderItemsResult> =
        api.repeatLastOrder(cache.sharedCartToken(), RepeatOrderBody(params!!.orderId, params.isReplaceCart))
            .doOnSuccess(cartSubject::onNext)
            .map { OrderItemsResult(it.unavailableItems) }
}
