/*
 * Declares the Retrofit calls that read and change the server-side cart, covering products, gifts,
 * delivery, payment, promo codes, bonuses and sharing. Most calls carry the cart token in the
 * Shared-Cart header and return a Cart model. Calls typed Single<Response<...>> hand back the HTTP
 * status and headers instead of failing on a non-2xx reply, whereas plain Single types fail with
 * an HTTP error. The calls at the end take no header and return untyped or simple results.
 */
package ru.obterel.android.data.net.service

import entity.CreateOrderResult
import entity.GiftItem
import delivery.DeliveryAddress as Address
import request.AdditionalItemsRequest
import request.CartItemRequest
import request.CartTimeRequest
import request.CityRequest
import request.CompensationsRequest
import request.CreateOrderRequest
import request.DeletePromoEventRequest
import request.EcoOptionsRequest
import request.IngredientApprovalRequest
import request.ItemsRequest
import request.KitchenCommentsRequest
import request.OrderTypeRequest
import request.PayByBonusRequest
import request.PaymentTypeRequest
import request.PersonsCountRequest
import request.PhoneRequest
import request.PromoEventsRequest
import request.PromocodeRequest
import reorder.RepeatLastOrderRequest
import chat.CartCommentRequest
import models.Cart as CartResponse
import response.OrderTypeResponse
import response.SimpleResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface CartService {
    /**
     * Both flags are always sent, as the strings true or false.
     */
    @DELETE("cart")
    fun deleteCart(
        @Header("Shared-Cart") cartToken: String,
        @Query("save_delivery") saveDelivery: Boolean,
        @Query("save_promo") savePromo: Boolean
    ): Single<Response<CartResponse>>

    /**
     * Sends no Shared-Cart header, unlike the calls around it.
     */
    @POST("cart/userInfo")
    fun addPhoneToCart(@Body body: PhoneRequest): Single<Response<CartResponse>>

    /**
     * A null needUpdate drops need_update from the query entirely, which is not the same as
     * sending false.
     */
    @GET("cart")
    fun getCartEntity(
        @Header("Shared-Cart") cartToken: String,
        @Query("need_update") needUpdate: Boolean?
    ): Single<CartResponse>

    /**
     * Only here is cartToken nullable. Retrofit leaves out a header whose value is null, so a null
     * token sends the request with no Shared-Cart header.
     */
    @POST("cart/payment")
    fun setPaymentType(
        @Header("Shared-Cart") cartToken: String?,
        @Body body: PaymentTypeRequest
    ): Single<CartResponse>

    /**
     * The three add calls differ by path and body type: one item, additional products, or a list
     * of items.
     */
    @POST("cart/product")
    fun addItemToCart(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CartItemRequest
    ): Single<CartResponse>

    @POST("cart/additionalProducts")
    fun addAdditionalItemsMultiple(
        @Header("Shared-Cart") cartToken: String,
        @Body body: AdditionalItemsRequest
    ): Single<CartResponse>

    @POST("cart/products")
    fun addItemsMultiple(
        @Header("Shared-Cart") cartToken: String,
        @Body body: ItemsRequest
    ): Single<CartResponse>

    @POST("cart/city")
    fun selectCity(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CityRequest
    ): Single<Response<CartResponse>>

    @POST("cart/personsCount")
    fun setPersonsCount(
        @Header("Shared-Cart") cartToken: String,
        @Body body: PersonsCountRequest
    ): Single<CartResponse>

    @POST("cart/sendKitchenComments")
    fun sendKitchenComments(
        @Header("Shared-Cart") cartToken: String,
        @Body body: KitchenCommentsRequest
    ): Single<CartResponse>

    /**
     * Shares the cart/delivery path with setOrderType. The two differ in body type, in the
     * screen_width query and in reply type, so a server change to that endpoint affects both.
     */
    @POST("cart/delivery")
    fun sendCartComment(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CartCommentRequest
    ): Single<CartResponse>

    /**
     * The gift list itself is the body, with no wrapping object.
     */
    @POST("cart/giftsAll")
    fun selectGifts(
        @Header("Shared-Cart") cartToken: String,
        @Body items: List<GiftItem>
    ): Single<Response<CartResponse>>

    /**
     * Replies with CreateOrderResult rather than a cart.
     */
    @POST("cart/send")
    fun createOrder(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CreateOrderRequest
    ): Single<CreateOrderResult>

    @POST("cart/promocode")
    fun addPromocode(
        @Header("Shared-Cart") cartToken: String,
        @Body body: PromocodeRequest
    ): Single<Response<CartResponse>>

    @POST("cart/promoevents")
    fun addPromoEvents(
        @Header("Shared-Cart") cartToken: String,
        @Body body: PromoEventsRequest
    ): Single<Response<CartResponse>>

    /**
     * screen_width is always sent, and the reply is parsed as OrderTypeResponse, not as a cart.
     */
    @POST("cart/delivery")
    fun setOrderType(
        @Header("Shared-Cart") cartToken: String,
        @Query("screen_width") screenWidth: Int,
        @Body body: OrderTypeRequest
    ): Single<OrderTypeResponse>

    @POST("cart/deliveryTime")
    fun setCartTime(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CartTimeRequest
    ): Single<Response<CartResponse>>

    @POST("cart/ingredientChangeApproval")
    fun setIngredientChangeApproval(
        @Header("Shared-Cart") cartToken: String,
        @Body body: IngredientApprovalRequest
    ): Single<Response<CartResponse>>

    @POST("cart/repeatLastOrder")
    fun repeatLastOrder(
        @Header("Shared-Cart") cartToken: String,
        @Body body: RepeatLastOrderRequest
    ): Single<CartResponse>

    @POST("cart/paidByBonus")
    fun payByBonuses(
        @Header("Shared-Cart") cartToken: String,
        @Body body: PayByBonusRequest
    ): Single<Response<CartResponse>>

    /**
     * Posts to cart/togglePromoevent and sends no Shared-Cart header.
     */
    @POST("cart/togglePromoevent")
    fun deletePromoEvents(
        @Body body: DeletePromoEventRequest
    ): Single<Response<CartResponse>>

    @POST("cart/compensations")
    fun applyCompensations(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CompensationsRequest
    ): Single<Response<CartResponse>>

    /**
     * Takes the nested DeliveryInfoRequest of the aliased DeliveryAddress type and sends no cart
     * header.
     */
    @POST("cart/deliveryInfo")
    fun updateDeliveryInfo(
        @Body body: Address.DeliveryInfoRequest
    ): Single<CartResponse>

    /**
     * From here on, no call takes a header or query value. getEcoOptions, cartShare and
     * webSocketInfo return untyped bodies (Any) whose shape the caller must check.
     */
    @POST("cart/eco")
    fun setEcoOptions(@Body entity: EcoOptionsRequest): Single<CartResponse>

    @GET("cart/ecoAvailable")
    fun getEcoOptions(): Single<Any>

    @POST("cart/share")
    fun cartShare(): Single<Any>

    @GET("cart/sharedWebsocket")
    fun webSocketInfo(): Single<Any>

    @POST("cart/unlockOnline")
    fun unlockCartShare(): Single<SimpleResponse>

    @POST("cart/shareRevoke")
    fun revokeCartShare(): Single<SimpleResponse>
}
