/*
 * Three calls for the order being followed, each a use case without parameters: the current order,
 * the order awaiting a rating, and the self-car arrival notice.
 */
package orders

import entity.Order
import io.reactivex.Single
import javax.inject.Inject
import request.SelfCarArrivedRequest
import response.ScoreOrderInfo
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** GET orders/current: the user's newest active order. */
class GetCurrentOrderUseCase @Inject constructor(private val api: ApiService) : UseCase<Order, Unit>() {
    /**
     * map { it } hands the response on unchanged, typed as Order.
     */
    override fun build(params: Unit?): Single<Order> = api.getCurrentOrder().map { it }
}

/** GET orders/scoreOrderInfo: the finished order the user is asked to rate, if any. */
class GetScoreOrderInfoUseCase @Inject constructor(private val api: ApiMethods) : UseCase<ScoreOrderInfo, Unit>() {
    override fun build(params: Unit?): Single<ScoreOrderInfo> = api.getScoreOrderInfo()
}

/** POST orders/currentOrderMessage: tells the restaurant that the user of the current self-car order has arrived. */
class SendSelfCarArrivedUseCase @Inject constructor(private val api: ApiService) : UseCase<Boolean, Unit>() {
    /**
     * The request keeps its default message, so every call sends the same text; the result is only
     * the reply's success flag.
     */
    override fun build(params: Unit?): Single<Boolean> = api.sendSelfCarArrived(SelfCarArrivedRequest()).map { it.success }
}
