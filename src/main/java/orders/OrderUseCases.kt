/*
 * Loads one order by id and rates a finished one: rating posts the scores, then reloads the order
 * with details and publishes it through OrderSubject, so screens following that order see the new
 * rating.
 */
package orders

import entity.Order
import entity.RatingScore
import io.reactivex.Single
import request.ScoreRequest
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase
import javax.inject.Inject

/** GET orders/details/{id}; with [GetOrderParams.isLoadDetails] the dishes come with their components and additions. */
class GetOrderByIdUseCase @Inject constructor(private val api: ApiService) : UseCase<Order, GetOrderByIdUseCase.GetOrderParams>() {
    data class GetOrderParams(val orderId: Int, val isLoadDetails: Boolean, val isUpdateOrder: Boolean)

    /**
     * params must not be null; the !! throws before the request is made.
     */
    override fun build(params: GetOrderParams?): Single<Order> =
        api.getOrderById(params!!.orderId, params.isLoadDetails, params.isLoadDetails).map { it }
}

/** POST orders/score, then the order as the backend holds it with its rating, told to [OrderSubject]. */
class RateOrderUseCase @Inject constructor(private val api: ApiService, private val orderSubject: OrderSubject) : UseCase<Order, RateOrderUseCase.RateOrderParams>() {
    data class RateOrderParams(val orderId: Int, val items: List<RatingScore>, val rating: Order.OrderRating)

    /**
     * The reload starts only after the score post succeeds, and OrderSubject hears of the order
     * only when the reload succeeds too; either failure reaches the caller as an error.
     */
    override fun build(params: RateOrderParams?): Single<Order> =
        api.sendOrdersScore(ScoreRequest(params!!.orderId, params.rating, params.items))
            .flatMap { api.getOrderById(params.orderId, true, null) }
            .map<Order> { it }.doOnSuccess { orderSubject.onNext(it) }
}
