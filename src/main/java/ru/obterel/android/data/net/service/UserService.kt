/*
 * Declares account calls: SMS registration and login, profile read and update, saved and bonus
 * cards, push tokens, messages, and socket registration. Login, the SMS check and profile updates
 * yield AuthResult, and card edits yield CardResult. The push calls return Response<Void>, so
 * there is no body to parse.
 */
package ru.obterel.android.data.net.service

import model.User as Profile
import request.BonusCardRequest
import request.CardRequest
import request.PushTokenRequest
import request.ReceivedPushRequest
import request.SendSmsRequest
import request.SmsCodeRequest
import request.UpdateProfileRequest
import response.AuthResult
import response.CardResult
import response.Messages
import response.RegisterTypes
import response.SimpleResponse
import response.SmsCodeResponse
import response.SocketInfo
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {
    /**
     * The body is a raw RequestBody, so the caller builds its encoding and content type.
     */
    @POST("user/login")
    fun login(@Body body: RequestBody): Single<AuthResult>

    @POST("user/deleteCardToken")
    fun deleteCard(@Body body: CardRequest): Single<CardResult>

    @POST("user/setDefaultCardId")
    fun setDefaultCard(@Body body: CardRequest): Single<CardResult>

    /**
     * Shares user/register with createBonusCard. The two differ only in body and reply types.
     */
    @POST("user/register")
    fun sendSmsCode(@Body body: SendSmsRequest): Single<SmsCodeResponse>

    @POST("user/registerCheck")
    fun checkSmsCode(@Body body: SmsCodeRequest): Single<AuthResult>

    /**
     * Both paging values are omitted when null.
     */
    @GET("user/getMessages")
    fun getMessages(
        @Query("max_records") count: Int?,
        @Query("offset") offset: Int?
    ): Single<Messages>

    @GET("user/profile")
    fun getProfile(): Single<Profile>

    @POST("user/push")
    fun sendPushToken(@Body body: PushTokenRequest): Single<Response<Void>>

    @POST("user/pushReceived")
    fun sendReceivedPushNotification(@Body body: ReceivedPushRequest): Single<Response<Void>>

    @POST("user/removeProfile")
    fun removeUserProfile(): Single<SimpleResponse>

    @GET("user/getAvailableRegisterTypes")
    fun getAvailableLoginTypes(): Single<RegisterTypes>

    @POST("user/register")
    fun createBonusCard(@Body entity: BonusCardRequest): Single<SimpleResponse>

    @POST("user/addBonusCard")
    fun addBonusCard(@Body entity: BonusCardRequest): Single<SimpleResponse>

    /**
     * Uses the same path as getProfile, but as a POST, and it returns AuthResult rather than the
     * profile.
     */
    @POST("user/profile")
    fun updateProfile(@Body entity: UpdateProfileRequest): Single<AuthResult>

    /**
     * The phone goes as a query value on a POST that has no body.
     */
    @POST("user/clientAuthSocket")
    fun registerSocket(@Query("phone") phone: String): Single<SocketInfo>

    @GET("user/bingo")
    fun bingoTickets(): Single<Any>

    /**
     * The phone is always sent, and the reply is untyped.
     */
    @GET("user/status")
    fun getUserStatus(
        @Query("phone") phone: String
    ): Single<Any>
}
