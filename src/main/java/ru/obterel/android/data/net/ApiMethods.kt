/*
 * Declares the app's REST calls as Retrofit methods, grouped by comments into static data, user,
 * geo, address, order, cart, catalog and chat sections. Retrofit builds the implementation at
 * runtime. Each annotation gives the HTTP verb and a path resolved against the base URL; @Query
 * arguments become URL parameters, @Body arguments go through the configured converter, and
 * @Header adds a per-call header. Every method returns an RxJava Single, so nothing is sent until
 * subscription and each subscription makes its own request. Many cart calls carry the shared-cart
 * token in the Shared-Cart header.
 */
package ru.obterel.android.data.net

import delivery.DeliveryAddress as Address
import entity.BonusProgram
import entity.Banners
import entity.Catalog
import entity.CatalogItem
import entity.Category
import entity.GiftItem
import entity.InfoPage
import entity.OrderDetails
import settings.Settings
import entity.CreateOrderResult
import model.UserProfile

import request.AdditionalItemsBody
import request.PromoEventsBody
import request.BonusCardBody
import request.ItemBody
import request.ItemsBody
import request.PhoneBody
import request.PromocodeBody
import request.CompensationsBody
import request.CancelOrderBody
import request.SmsCheckBody
import request.CreateOrderBody
import request.CardTokenBody
import request.PromoEventBody
import request.AddressByCoordinatesBody
import request.SuggestBody
import request.DiscountOrderBody
import request.PayByBonusBody
import request.RemoveAddressBody
import request.RemoveHistoryBody
import request.CityBody
import request.FeedbackBody
import request.KitchenCommentsBody
import request.OrdersScoreBody
import request.PushTokenBody
import request.PushReceivedBody
import request.SelfCarArrivedBody
import request.SmsCodeBody
import request.TipsBody
import request.CartTimeBody
import request.EcoBody
import request.IngredientApprovalBody
import request.OrderTypeBody
import request.PaymentTypeBody
import request.PersonsCountBody
import request.ProfileEntity
import request.CoordinatesRequestBody

import response.AdditionalSales
import models.Cart
import response.AuthResult
import response.Cities
import response.Coordinates
import response.Departments
import response.Orders
import response.OsmRoute
import response.CardResult
import response.Chat
import response.CancelResult
import response.RegisterTypes
import response.CourierRoute
import response.Messages
import response.OrderTypeResult
import response.SearchHistory
import response.Suggestions
import response.PriceTime
import response.SocketResult
import response.SmsCodeResult
import response.ImageUpload
import response.ScoreResult
import response.ScoreOrderInfo
import response.SimpleResult
import response.UserAddresses

import chat.ChatFinishBody
import chat.ChatMessageBody
import chat.ChatVoteBody
import chat.CartCommentBody

import order.RepeatOrderBody

import tips.TipsReceipt
import tips.TipsResult

import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * A method returning Single<T> directly ends with an error on a non-2xx HTTP status. A method
 * returning Single<Response<T>> emits the response whatever the status, so its caller must check
 * the code and handle a body that may be null.
 */
interface ApiMethods {

    /* STATIC */

    @GET("cities/list?displayWorkTime=true")
    fun cities(): Single<Cities>

    @GET("cities/departments")
    fun getDepartments(@Query("city_id") cityId: Int?): Single<Departments>

    /**
     * Width and height are sent as screen_width and screen_height, and a null one is left out; for
     * example, getBanners(1080, null) requests info/banners?screen_width=1080.
     */
    @GET("info/banners")
    fun getBanners(@Query("screen_width") width: Int?, @Query("screen_height") height: Int?): Single<Banners>

    @GET("info/settings")
    fun getSettings(): Single<Settings>

    @GET("info/pages")
    fun infoPages(): Single<List<InfoPage>>

    /**
     * The id fills the {id} path segment, and type is a required query value; for example,
     * infoPage(7, "a") requests info/page/7?type=a.
     */
    @GET("info/page/{id}")
    fun infoPage(@Path("id") id: Int, @Query("type") type: String): Single<InfoPage>

    @GET("info/bonusProgram")
    fun bonusProgram(): Single<BonusProgram>

    @POST("info/feedback")
    fun sendFeedback(@Body body: FeedbackBody): Single<SimpleResult>

    /**
     * A promo page addressed by id in the path reuses the Banners response type.
     */
    @GET("info/promoPage/{id}")
    fun getPromoPage(@Path("id") id: Int): Single<Banners>

    /**
     * The body arrives as Any, so callers must inspect its structure themselves; the same applies
     * to every Single<Any> method here.
     */
    @GET("cart/sharedWebsocket")
    fun webSocketInfo(): Single<Any>

    /**
     * Posts the eco choice without a Shared-Cart header and gets a Cart back.
     */
    @POST("cart/eco")
    fun setEcoOptions(@Body body: EcoBody): Single<Cart>

    @GET("cart/ecoAvailable")
    fun getEcoOptions(): Single<Any>

    @Multipart
    @POST("info/feedbackUpload")
    fun uploadImage(@Part file: MultipartBody.Part): Single<ImageUpload>

    @GET
    fun getOsmRoute(@Url url: String): Single<OsmRoute>

    /* USER */

    @GET("user/profile")
    fun getProfile(): Single<UserProfile>

    /**
     * A profile update answers with AuthResult, the same type that login and checkSmsCode return.
     */
    @POST("user/profile")
    fun updateProfile(@Body entity: ProfileEntity): Single<AuthResult>

    /**
     * The response body is parsed as a bare Boolean, not as a result object.
     */
    @POST("user/removeProfile")
    fun removeUserProfile(): Single<Boolean>

    @POST("orders/cancel")
    fun cancelOrder(@Body body: CancelOrderBody): Single<CancelResult>

    /**
     * The phone travels in the query string, even though this is a POST with no body.
     */
    @POST("user/clientAuthSocket")
    fun registerSocket(@Query("phone") phone: String): Single<SocketResult>

    @GET("user/bingo")
    fun bingoTickets(): Single<Any>

    /**
     * count and offset page through messages; both are nullable and dropped from the URL when
     * null.
     */
    @GET("user/getMessages")
    fun getMessages(@Query("max_records") count: Int?, @Query("offset") offset: Int?): Single<Messages>

    @GET("menu/getRemainingProduct")
    fun getRemainingItem(@Query("product_id") itemId: Int): Single<Any>

    @GET("menu/loadPreferableProducts")
    fun getUserProducts(): Single<Any>

    @GET("menu/scoreProductComplaint")
    fun getScoreOrderComplaints(): Single<Any>

    /**
     * Shares the user/register path with createBonusCard; only the body and result types tell the
     * two calls apart.
     */
    @POST("user/register")
    fun sendSmsCode(@Body body: SmsCodeBody): Single<SmsCodeResult>

    @GET("user/status")
    fun getUserStatus(@Query("phone") phone: String): Single<Any>

    @POST("user/registerCheck")
    fun checkSmsCode(@Body body: SmsCheckBody): Single<AuthResult>

    @GET("user/getAvailableRegisterTypes")
    fun getAvailableLoginTypes(): Single<RegisterTypes>

    /**
     * Takes a raw RequestBody, so the caller chooses the content type and encoding instead of the
     * converter.
     */
    @POST("user/login")
    fun login(@Body body: RequestBody): Single<AuthResult>

    /**
     * With Response<Void> there is no body to read, so the caller learns only the HTTP status; a
     * non-2xx status does not raise an error.
     */
    @POST("user/push")
    fun sendPushToken(@Body body: PushTokenBody): Single<Response<Void>>

    @POST("user/pushReceived")
    fun sendReceivedPushNotification(@Body body: PushReceivedBody): Single<Response<Void>>

    /**
     * setDefaultCard and deleteCard post the same CardTokenBody and differ only by path.
     */
    @POST("user/setDefaultCardId")
    fun setDefaultCard(@Body body: CardTokenBody): Single<CardResult>

    @POST("user/deleteCardToken")
    fun deleteCard(@Body body: CardTokenBody): Single<CardResult>

    /**
     * The token goes into the query of a GET, and the reply is untyped.
     */
    @GET("wallet/personalCard")
    fun getWalletCardToken(@Query("token") token: String): Single<Any>

    @POST("user/register")
    fun createBonusCard(@Body body: BonusCardBody): Single<SimpleResult>

    @POST("user/addBonusCard")
    fun addBonusCard(@Body body: BonusCardBody): Single<SimpleResult>

    /* GEO */

    @POST("geo/coordinates")
    fun getCoordinates(@Body body: CoordinatesRequestBody): Single<Coordinates>

    /**
     * Returns the aliased DeliveryAddress, the same type that updateUserAddress posts as its body.
     */
    @POST("geo/address")
    fun getAddressByCoordinates(@Body body: AddressByCoordinatesBody): Single<Address>

    @POST("geo/suggest")
    fun getSuggestions(@Body body: SuggestBody): Single<Suggestions>

    /**
     * Both coordinates are required; for example, getPriceTime(1.5, 2.25) requests
     * geo/priceTime?lat=1.5&lon=2.25.
     */
    @GET("geo/priceTime")
    fun getPriceTime(@Query("lat") lat: Double, @Query("lon") lon: Double): Single<PriceTime>

    /**
     * from_time is dropped when null, while courier_id is a required string.
     */
    @GET("geo/courierRoute")
    fun getCourierRoute(@Query("from_time") time: Long?, @Query("courier_id") courierId: String): Single<CourierRoute>

    /* ADDRESSES */

    @GET("address")
    fun getUserAddresses(@Query("city_id") cityId: Int?, @Query("limit") limit: Int?): Single<UserAddresses>

    /**
     * Posts the whole DeliveryAddress object as the body.
     */
    @POST("address/edit")
    fun updateUserAddress(@Body body: Address): Single<SimpleResult>

    @POST("address/delete")
    fun removeAddressById(@Body body: RemoveAddressBody): Single<SimpleResult>

    @GET("menu/popularSearchRequests")
    fun getSearchHistory(): Single<SearchHistory>

    @POST("menu/removeSearchRequest")
    fun removeUserHistory(@Body body: RemoveHistoryBody): Single<SimpleResult>

    /* ORDER */

    @POST("cart/repeatLastOrder")
    fun repeatLastOrder(
        @Header("Shared-Cart") cartToken: String,
        @Body body: RepeatOrderBody
    ): Single<Cart>

    /**
     * The tip is posted in the body and answered with TipsResult; getTipsReceipt then fetches the
     * receipt by order id.
     */
    @POST("orders/tips")
    fun sendTips(@Body body: TipsBody): Single<TipsResult>

    @GET("orders/getTipsCheck")
    fun getTipsReceipt(@Query("order_id") orderId: Int): Single<TipsReceipt>

    @POST("orders/score")
    fun sendOrdersScore(@Body body: OrdersScoreBody): Single<ScoreResult>

    @GET("orders/scoreOrderInfo")
    fun getScoreOrderInfo(): Single<ScoreOrderInfo>

    /**
     * with_cancelled is non-null, so it is always sent, and the other three values are optional;
     * for example, getOrders(20, 40, false, null) requests
     * orders/list?max_records=20&offset=40&with_cancelled=false.
     */
    @GET("orders/list")
    fun getOrders(
        @Query("max_records") count: Int?,
        @Query("offset") offset: Int?,
        @Query("with_cancelled") withCancelled: Boolean,
        @Query("detailed") detailed: Boolean?
    ): Single<Orders>

    @GET("orders/current")
    fun getCurrentOrder(): Single<OrderDetails>

    /**
     * Posts to the current-order message endpoint and returns a SimpleResult instead of order
     * data.
     */
    @POST("orders/currentOrderMessage")
    fun sendSelfCarArrived(@Body body: SelfCarArrivedBody): Single<SimpleResult>

    /**
     * Both flags are optional; for example, getOrderById(5, true, null) requests
     * orders/details/5?show_components=true.
     */
    @GET("orders/details/{id}")
    fun getOrderById(
        @Path("id") id: Int,
        @Query("show_components") showComponents: Boolean?,
        @Query("show_additional_products") showAddAdditionalProducts: Boolean?
    ): Single<OrderDetails>

    /**
     * The order id is a String here, while the other order lookups take an Int.
     */
    @GET("orders/statuses")
    fun getStatuses(@Query("order_id") orderId: String): Single<List<OrderDetails.Status>>

    @POST("orders/autoDiscount")
    fun getDiscountOrderById(@Body body: DiscountOrderBody): Single<Any>

    /* CART */

    @GET("cart")
    fun getCartEntity(
        @Header("Shared-Cart") cartToken: String,
        @Query("need_update") needUpdate: Boolean?
    ): Single<Cart>

    /**
     * save_delivery and save_promo are non-null, so both always appear in the query. The Response
     * wrapper passes non-2xx replies to the caller instead of raising an error.
     */
    @DELETE("cart")
    fun deleteCart(
        @Header("Shared-Cart") cartToken: String,
        @Query("save_delivery") saveDelivery: Boolean,
        @Query("save_promo") savePromo: Boolean
    ): Single<Response<Cart>>

    /**
     * Posts the Cart's nested CartFlags type as the body, with no Shared-Cart header.
     */
    @POST("cart/orderFlags")
    fun setCartFlags(@Body body: Cart.CartFlags): Single<Cart>

    @POST("cart/share")
    fun cartShare(): Single<Any>

    @POST("cart/unlockOnline")
    fun unlockCartShare(): Single<SimpleResult>

    @POST("cart/shareRevoke")
    fun revokeCartShare(): Single<SimpleResult>

    /**
     * The result is not wrapped in Response, so a non-2xx status ends the Single with an error
     * that the caller must handle.
     */
    @POST("cart/send")
    fun createOrder(
        @Header("Shared-Cart") cartToken: String,
        @Body body: CreateOrderBody
    ): Single<CreateOrderResult>

    @POST("cart/sendKitchenComments")
    fun sendKitchenComments(@Header("Shared-Cart") cartToken: String, @Body body: KitchenCommentsBody): Single<Cart>

    @POST("cart/city")
    fun selectCity(@Header("Shared-Cart") cartToken: String, @Body body: CityBody): Single<Response<Cart>>

    @POST("cart/deliveryInfo")
    fun updateDeliveryInfo(@Body body: Address.DeliveryInfo): Single<Cart>

    /**
     * Shares cart/delivery with setOrderType; the two differ in body type, in setOrderType's extra
     * screen_width query and in result type.
     */
    @POST("cart/delivery")
    fun sendCartComment(@Header("Shared-Cart") cartToken: String, @Body body: CartCommentBody): Single<Cart>

    /**
     * screen_width is a non-null Int, so it is sent on every call together with the OrderTypeBody.
     */
    @POST("cart/delivery")
    fun setOrderType(
        @Header("Shared-Cart") cartToken: String,
        @Query("screen_width") screenWidth: Int,
        @Body body: OrderTypeBody
    ): Single<OrderTypeResult>

    @POST("cart/deliveryTime")
    fun setCartTime(@Header("Shared-Cart") cartToken: String, @Body body: CartTimeBody): Single<Response<Cart>>

    /**
     * Unlike most neighbouring cart calls, this one sends no Shared-Cart header.
     */
    @POST("cart/userInfo")
    fun addPhoneToCart(@Body body: PhoneBody): Single<Response<Cart>>

    @POST("cart/payment")
    fun setPaymentType(@Header("Shared-Cart") cartToken: String, @Body body: PaymentTypeBody): Single<Cart>

    @POST("cart/personsCount")
    fun setPersonsCount(@Header("Shared-Cart") cartToken: String, @Body body: PersonsCountBody): Single<Cart>

    /**
     * Sends several items in one ItemsBody, while addItemToCart sends a single ItemBody to
     * cart/product.
     */
    @POST("cart/products")
    fun addItemsMultiple(@Header("Shared-Cart") cartToken: String, @Body body: ItemsBody): Single<Cart>

    @POST("cart/additionalProducts")
    fun addAdditionalItemsMultiple(@Header("Shared-Cart") cartToken: String, @Body body: AdditionalItemsBody): Single<Cart>

    @POST("cart/product")
    fun addItemToCart(@Header("Shared-Cart") cartToken: String, @Body body: ItemBody): Single<Cart>

    @POST("cart/promocode")
    fun addPromocode(@Header("Shared-Cart") cartToken: String, @Body body: PromocodeBody): Single<Response<Cart>>

    @POST("cart/promoevents")
    fun addPromoEvents(@Header("Shared-Cart") cartToken: String, @Body body: PromoEventsBody): Single<Response<Cart>>

    /**
     * Toggles one promo event through its body and sends no Shared-Cart header, unlike
     * addPromoEvents.
     */
    @POST("cart/togglePromoevent")
    fun deletePromoEvents(@Body body: PromoEventBody): Single<Response<Cart>>

    @POST("cart/compensations")
    fun applyCompensations(@Header("Shared-Cart") cartToken: String, @Body body: CompensationsBody): Single<Response<Cart>>

    @POST("cart/paidByBonus")
    fun payByBonuses(@Header("Shared-Cart") cartToken: String, @Body body: PayByBonusBody): Single<Response<Cart>>

    @POST("cart/ingredientChangeApproval")
    fun setIngredientChangeApproval(@Header("Shared-Cart") cartToken: String, @Body body: IngredientApprovalBody): Single<Response<Cart>>

    /**
     * The gift list itself is serialized as the body, so an empty list is still posted as an empty
     * collection.
     */
    @POST("cart/giftsAll")
    fun selectGifts(@Header("Shared-Cart") cartToken: String, @Body items: List<GiftItem>): Single<Response<Cart>>

    /* CATALOG */

    @GET("menu/catalog")
    fun getCatalog(
        @Query("city_id") cityId: Int?,
        @Query("screen_width") screenWidth: Int,
        @Query("display_mode") displayMode: String,
        @Query("flatten_categories") flattenCategories: String
    ): Single<Catalog>

    /**
     * A null cityId leaves city_id out, unlike getCatalogItem, which requires it.
     */
    @GET("menu/categories")
    fun getCategories(@Query("city_id") cityId: Int?): Single<List<Category>>

    @GET("menu/productsExt")
    fun getMenuItems(@Query("category_id") categoryId: Int, @Query("screen_width") screenWidth: Int): Single<Any>

    /**
     * The id fills the path, and cityId and screenWidth are non-null, so both are always sent.
     */
    @GET("menu/product/{id}")
    fun getCatalogItem(
        @Path("id") itemId: Int,
        @Query("city_id") cityId: Int,
        @Query("screen_width") screenWidth: Int
    ): Single<CatalogItem>

    @GET("menu/recommendedProducts")
    fun additionalSales(): Single<AdditionalSales>

    /**
     * query is required and URL-encoded by Retrofit, and limit is optional; for example,
     * searchCatalogItems("soup", null, 720) requests menu/search?query=soup&screen_width=720.
     */
    @GET("menu/search")
    fun searchCatalogItems(
        @Query("query") query: String,
        @Query("limit") limit: Int?,
        @Query("screen_width") screenWidth: Int
    ): Single<Catalog>

    /* CHAT */

    @POST("chat/start")
    fun chatStart(): Single<Chat>

    @POST("chat/sendMessage")
    fun chatSendMessage(@Body body: ChatMessageBody): Single<SimpleResult>

    @POST("chat/finish")
    fun chatFinish(@Body body: ChatFinishBody): Single<SimpleResult>

    /**
     * Returns the same Chat type as chatStart.
     */
    @GET("chat/getOpenedChat")
    fun getOpenedChat(): Single<Chat>

    /**
     * The chat_info part takes its name from the annotation and carries a caller-built
     * RequestBody, while the file Part names itself.
     */
    @Multipart
    @POST("chat/sendFile")
    fun chatSendFile(
        @Part("chat_info") body: RequestBody,
        @Part file: MultipartBody.Part
    ): Single<SimpleResult>

    /**
     * Like the other chat actions, the vote is posted in the body and answered with a
     * SimpleResult.
     */
    @POST("chat/vote")
    fun chatVote(@Body body: ChatVoteBody): Single<SimpleResult>

}
