/*
 * Declares content calls: banners and promo pages, the side menu, app settings, info pages,
 * feedback with image upload, and the bonus programme. Reads are GETs with path or query values,
 * while feedback goes either as a request object or as a multipart file.
 */
package ru.obterel.android.data.net.service

import entity.BonusProgram
import entity.Banners
import entity.InfoPage
import settings.Settings
import menu.BurgerMenuItem
import request.FeedbackRequest
import response.SimpleResponse
import response.UploadResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface InformationService {
    /**
     * Width and height are each dropped from the query when null, so either one can be sent alone.
     */
    @GET("info/banners")
    fun getBanners(
        @Query("screen_width") width: Int?,
        @Query("screen_height") height: Int?
    ): Single<Banners>

    /**
     * A single promo page is also parsed as Banners.
     */
    @GET("info/promoPage/{id}")
    fun getPromoPage(
        @Path("id") promoId: Int
    ): Single<Banners>

    @GET("info/getSidebarMenuMobile")
    fun getBurgerMenuNavigationItems(): Single<List<BurgerMenuItem>>

    @GET("info/settings")
    fun getSettings(): Single<Settings>

    @GET("info/page/{id}")
    fun infoPage(@Path("id") id: Int, @Query("type") type: String): Single<InfoPage>

    @GET("info/pages")
    fun infoPages(): Single<List<InfoPage>>

    @POST("info/feedback")
    fun sendFeedback(
        @Body body: FeedbackRequest
    ): Single<SimpleResponse>

    /**
     * The image goes as one multipart part that must carry its own form name. The request has no
     * other fields.
     */
    @Multipart
    @POST("info/feedbackUpload")
    fun uploadImage(@Part file: MultipartBody.Part): Single<UploadResponse>

    @GET("info/bonusProgram")
    fun bonusProgram(): Single<BonusProgram>
}
