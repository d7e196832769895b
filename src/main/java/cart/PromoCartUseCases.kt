/*
 * Each use case calls one backend method with the cached cart token and a request body, then
 * passes the raw Retrofit response through cartOrError. That helper turns a non-2xx answer into an
 * HttpException. On success it pushes the cart to the shared CartSubject, so every observer sees
 * the new cart before the caller does. A successful answer with no body makes body()!! throw a
 * NullPointerException. Each build uses !! on its params, so a null parameter throws before any
 * request is made.
 */
package cart

import entity.GiftItem
import io.reactivex.Single
import javax.inject.Inject
import models.Cart
import models.SelectedGift
import request.PromoEventBody
import request.PromoEventsBody
import request.PromocodeBody
import retrofit2.HttpException
import retrofit2.Response
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The cart of an answer; an error status fails the call. */
internal fun Single<Response<Cart>>.cartOrError(cartSubject: CartSubject): Single<Cart> =
    map { if (it.isSuccessful) it.body()!! else throw HttpException(it) }.doOnSuccess(cartSubject::onNext)

/** Applies a promo code to the cart (POST cart/promocode). */
class AddPromoCodeUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, String>() {
    // The code string goes into PromocodeBody unchanged; any rejection by the backend arrives as
    // the HttpException from cartOrError.
    override fun build(params: String?): Single<Cart> =
        api.addPromocode(cache.sharedCartToken(), PromocodeBody(params!!)).cartOrError(cartSubject)
}

/** Empties the cart (DELETE cart), keeping the delivery details and the promo code if asked. */
class DeleteCartUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, DeleteCartUseCase.Params>() {
    /**
     * The two flags go straight to deleteCart, delivery first and promo second.
     */
    class Params(val saveDelivery: Boolean, val savePromo: Boolean)

    /**
     * Given Params(false, false), both flags are sent as false.
     */
    override fun build(params: Params?): Single<Cart> =
        api.deleteCart(cache.sharedCartToken(), params!!.saveDelivery, params.savePromo).cartOrError(cartSubject)
}

/** Applies a promo event of the cart (POST cart/promoevents). */
class ActivatePromoEventsUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, Int>() {
    /**
     * The Int goes into PromoEventsBody unchanged, together with the cart token.
     */
    override fun build(params: Int?): Single<Cart> =
        api.addPromoEvents(cache.sharedCartToken(), PromoEventsBody(params!!)).cartOrError(cartSubject)
}

/** Takes a promo line off its cart (POST cart/togglePromoevent; the line's id names the cart). */
class DeletePromoEventsUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cartSubject: CartSubject
) : UseCase<Cart, Int>() {
    /**
     * This call alone sends no cart token, so the request depends only on the Int it is given.
     */
    override fun build(params: Int?): Single<Cart> =
        api.deletePromoEvents(PromoEventBody(params!!)).cartOrError(cartSubject)
}

/** Sets the gifts chosen for the cart's promo events (POST cart/giftsAll). */
class SelectGiftsUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, List<SelectedGift>>() {
    /**
     * Each SelectedGift is mapped field for field to a GiftItem: promoId, productId, count. An
     * empty list is still sent, as an empty list.
     */
    override fun build(params: List<SelectedGift>?): Single<Cart> =
        api.selectGifts(cache.sharedCartToken(), params!!.map { GiftItem(it.promoId, it.productId, it.count) })
            .cartOrError(cartSubject)
}
