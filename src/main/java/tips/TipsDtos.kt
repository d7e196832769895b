/*
 * Holds the tip answers and the two use cases that request them from ApiService. Both pass their
 * parameter straight to the service and return its answer unchanged.
 */
package tips

import io.reactivex.Single
import javax.inject.Inject
import request.TipsRequest
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** GET orders/getTipsCheck: the address of the order's tip receipt; none while no tip is paid. */
data class TipsReceipt(val url: String? = null)

/** POST orders/tips: the payment page of the tip; none when it is already paid (Google Pay). */
data class TipsResult(val url: String? = null)

/** POST orders/tips: the tip's payment page, or none when it is paid already. */
class SendTipsUseCase @Inject constructor(private val api: ApiService) : UseCase<TipsResult, TipsRequest>() {
    /**
     * params!! throws NullPointerException if execute is called with null, so a TipsRequest is
     * required.
     */
    override fun build(params: TipsRequest?): Single<TipsResult> = api.sendTips(params!!)
}

/** GET orders/getTipsCheck for the order given by id. */
class GetTipsReceiptUseCase @Inject constructor(private val api: ApiService) : UseCase<TipsReceipt, Int>() {
    /**
     * Needs an order id. A null params value fails with NullPointerException inside build.
     */
    override fun build(params: Int?): Single<TipsReceipt> = api.getTipsReceipt(params!!)
}
