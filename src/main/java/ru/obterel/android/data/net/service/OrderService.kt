/*
 * Declares calls on placed orders: paged lists, statuses and details, the current order,
 * cancelling, scoring, tips with receipts, and discounts. Order ids travel as an Int path or query
 * value, except in getStatuses, which takes a String. Actions post request objects and return
 * typed results, apart from the untyped discount reply.
 */
package ru.obterel.android.data.net.service

import entity.OrderDetails
import tips.TipsReceipt
import tips.TipsResult
import request.CancelOrderRequest
import request.DiscountRequest
import request.ScoreRequest
import request.SelfCarArrivedRequest
import request.TipsRequest
import response.CancelOrderResponse
import response.OrdersList
import response.ScoreInfo
import response.ScoreResponse
import response.SimpleResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderService {
    /**
     * max_records, offset and detailed are omitted when null, while with_cancelled is always sent.
     * For example, count 20, offset null, showCancelled false and detailed null send
     * max_records=20&with_cancelled=false.
     */
    @GET("orders/list")
    fun getOrders(
        @Query("max_records") count: Int?,
        @Query("offset") offset: Int?,
        @Query("with_cancelled") showCancelled: Boolean,

        @Query("detailed") detailed: Boolean?
    ): Single<OrdersList>

    @GET("orders/statuses")
    fun getStatuses(
        @Query("order_id") orderId: String
    ): Single<List<OrderDetails.Status>>

    /**
     * Both show flags are optional query values, and passing null leaves them off.
     */
    @GET("orders/details/{id}")
    fun getOrderById(
        @Path("id") orderId: Int,
        @Query("show_components") show_components: Boolean?,
        @Query("show_additional_products") showAddAdditionalProducts: Boolean?
    ): Single<OrderDetails>

    @GET("orders/current")
    fun getCurrentOrder(): Single<OrderDetails>

    @POST("orders/cancel")
    fun cancelOrder(@Body body: CancelOrderRequest): Single<CancelOrderResponse>

    @POST("orders/score")
    fun sendOrdersScore(@Body body: ScoreRequest): Single<ScoreResponse>

    @POST("orders/currentOrderMessage")
    fun sendSelfCarArrived(@Body body: SelfCarArrivedRequest): Single<SimpleResponse>

    @POST("orders/tips")
    fun sendTips(@Body body: TipsRequest): Single<TipsResult>

    @GET("orders/getTipsCheck")
    fun getTipsReceipt(
        @Query("order_id") orderId: Int
    ): Single<TipsReceipt>

    /**
     * Despite the get prefix, this POSTs a DiscountRequest, and the reply is untyped.
     */
    @POST("orders/autoDiscount")
    fun getDiscountOrderById(@Body body: DiscountRequest): Single<Any>

    @GET("orders/scoreOrderInfo")
    fun getScoreOrderInfo(): Single<ScoreInfo>
}
