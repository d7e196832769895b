/*
 * Declares the support-chat calls: fetch or start a chat, send text or files, vote, finish, and
 * check channel status. None of them takes a cart header, and each reply is either a ChatResponse
 * or a SimpleResponse.
 */
package ru.obterel.android.data.net.service

import chat.ChatFinishRequest
import chat.ChatMessageRequest
import chat.ChatVoteRequest
import response.ChatResponse
import response.SimpleResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ChatService {
    @GET("chat/getOpenedChat")
    fun getOpenedChat(): Single<ChatResponse>

    @POST("chat/start")
    fun chatStart(): Single<ChatResponse>

    @POST("chat/finish")
    fun chatFinish(
        @Body body: ChatFinishRequest
    ): Single<SimpleResponse>

    @POST("chat/sendMessage")
    fun chatSendMessage(
        @Body body: ChatMessageRequest
    ): Single<SimpleResponse>

    @POST("chat/vote")
    fun chatVote(
        @Body body: ChatVoteRequest
    ): Single<SimpleResponse>

    /**
     * Multipart form: chat_info carries the given RequestBody as a named part. The
     * MultipartBody.Part must already hold its own form name and file data.
     */
    @Multipart
    @POST("chat/sendFile")
    fun chatSendFile(
        @Part("chat_info") body: RequestBody,
        @Part file: MultipartBody.Part
    ): Single<SimpleResponse>

    @POST("chat/getStatusChannelChat")
    fun getStatusChannelChat(): Single<SimpleResponse>
}
