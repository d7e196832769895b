/*
 * Declares the menu calls: the catalog, categories, single products, search with its history,
 * recommendations and remaining stock. Product-listing reads pass screen_width, and nullable
 * city_id or limit values are dropped from the query when null. Several replies are typed Any, so
 * the caller decides how to read them.
 */
package ru.obterel.android.data.net.service

import entity.Catalog
import entity.CatalogItem
import entity.Category
import request.RemoveHistoryRequest
import response.AdditionalSalesResponse
import response.SearchHistory
import response.SimpleResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogService {
    /**
     * Callers that omit the last three arguments send display_mode=jm_app, flatten_categories=1
     * and min_price=1. The Kotlin defaults are filled in before Retrofit sees the call.
     */
    @GET("menu/catalog")
    fun getCatalog(
        @Query("city_id") cityId: Int?,
        @Query("screen_width") screenWidth: Int,
        @Query("display_mode") displayMode: String = "jm_app",
        @Query("flatten_categories") flattenCategories: String = "1",
        @Query("min_price") minPrice: Int = 1
    ): Single<Catalog>

    @GET("menu/categories")
    fun getCategories(
        @Query("city_id") cityId: Int?
    ): Single<List<Category>>

    @GET("menu/productsExt")
    fun getMenuItems(
        @Query("category_id") categoryId: Int,
        @Query("screen_width") screenWidth: Int
    ): Single<Any>

    /**
     * itemId fills the {id} path segment. As elsewhere, a null cityId drops city_id.
     */
    @GET("menu/product/{id}")
    fun getCatalogItem(
        @Path("id") itemId: Int,
        @Query("city_id") cityId: Int?,
        @Query("screen_width") screenWidth: Int
    ): Single<CatalogItem>

    @GET("menu/popularSearchRequests")
    fun getSearchHistory(): Single<SearchHistory>

    /**
     * query and screen_width are always sent, and count maps to limit, which is left out when
     * null.
     */
    @GET("menu/search")
    fun searchCatalogItems(
        @Query("query") query: String,
        @Query("limit") count: Int?,
        @Query("screen_width") screenWidth: Int
    ): Single<Catalog>

    @POST("menu/removeSearchRequest")
    fun removeUserHistory(
        @Body body: RemoveHistoryRequest
    ): Single<SimpleResponse>

    @GET("menu/getRemainingProduct")
    fun getRemainingItem(@Query("product_id") itemId: Int): Single<Any>

    @GET("menu/scoreProductComplaint")
    fun getScoreOrderComplaints(): Single<Any>

    /**
     * Uses the fully qualified Header annotation, since it is not imported here. It is the only
     * catalog call tied to a cart token.
     */
    @GET("menu/recommendedProducts")
    fun additionalSales(@retrofit2.http.Header("Shared-Cart") cartToken: String): Single<AdditionalSalesResponse>

    @GET("menu/loadPreferableProducts")
    fun getUserProducts(): Single<Any>
}
