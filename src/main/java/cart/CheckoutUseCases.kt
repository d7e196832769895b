/*
 * Sets checkout details on the cart under the Shared-Cart token and publishes each returned cart
 * on CartSubject. Creating the order returns its own result and publishes nothing. Calls that
 * return a Response go through cart(), which turns an answer without a body into an error.
 */
package cart

import delivery.DeliveryAddress
import entity.CreateOrderResult
import io.reactivex.Single
import java.util.Date
import javax.inject.Inject
import models.Cart
import request.CartTimeBody
import request.CompensationsBody
import request.CreateOrderBody
import request.PayByBonusBody
import retrofit2.Response
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The cart of an answer that carries one; an error answer becomes its error. */
internal fun Single<Response<Cart>>.cart(): Single<Cart> = map { response ->
    response.body() ?: throw retrofit2.HttpException(response)
}

/** Sets the details of the cart's address (POST cart/deliveryInfo). */
class UpdateDeliveryInfoUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, DeliveryAddress.DeliveryAddressParams>() {
    /**
     * params!! throws on null; of the params, the city, street, house, entrance and comment are
     * sent, along with the token.
     */
    override fun build(params: DeliveryAddress.DeliveryAddressParams?): Single<Cart> = params!!.let {
        api.updateDeliveryInfo(DeliveryAddress.DeliveryInfo(cache.sharedCartToken(), it.city, it.street, it.house, it.entrance, it.comment))
            .doOnSuccess(cartSubject::onNext)
    }
}

/** Sets when the order is wanted (POST cart/deliveryTime). */
class SetCartTimeUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, Date>() {
    /**
     * A null date sends a CartTimeBody holding null. For an error status Retrofit gives no body,
     * so cart() raises an HttpException.
     */
    override fun build(params: Date?): Single<Cart> =
        api.setCartTime(cache.sharedCartToken(), CartTimeBody(params)).cart().doOnSuccess(cartSubject::onNext)
}

/** Pays this many bonus points of the order (POST cart/paidByBonus). */
class PayByBonusUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, Int>() {
    /**
     * A null amount pays 0 points.
     */
    override fun build(params: Int?): Single<Cart> =
        api.payByBonuses(cache.sharedCartToken(), PayByBonusBody(params ?: 0)).cart().doOnSuccess(cartSubject::onNext)
}

/** Applies the compensations of these ids to the cart (POST cart/compensations). */
class ApplyCompensationsUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, List<Int>>() {
    /**
     * A null list applies none and sends an empty list.
     */
    override fun build(params: List<Int>?): Single<Cart> =
        api.applyCompensations(cache.sharedCartToken(), CompensationsBody(params.orEmpty())).cart().doOnSuccess(cartSubject::onNext)
}

/** Makes an order of the cart (POST cart/send). */
class CreateOrderUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache
) : UseCase<CreateOrderResult, CreateOrderBody>() {
    /**
     * The cart is not republished here; params!! throws on null.
     */
    override fun build(params: CreateOrderBody?): Single<CreateOrderResult> = api.createOrder(cache.sharedCartToken(), params!!)
}
