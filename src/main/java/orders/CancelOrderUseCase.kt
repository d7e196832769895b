/*
 * Sends one order cancellation with its reason and confirmation flag, and turns the backend's
 * reply into its success flag.
 */
package orders

import io.reactivex.Single
import request.CancelOrderRequest
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase
import javax.inject.Inject

/** POST orders/cancel: true once the backend has cancelled the order. */
class CancelOrderUseCase @Inject constructor(private val api: ApiService) : UseCase<Boolean, CancelOrderUseCase.Params>() {
    data class Params(val orderId: Int, val reason: String, val isConfirmed: Boolean)

    /**
     * params must not be null: the !! throws before any request is built.
     */
    override fun build(params: Params?): Single<Boolean> =
        api.cancelOrder(CancelOrderRequest(params!!.orderId, params.reason, params.isConfirmed)).map { it.success }
}
