/*
 * Gathers all seven endpoint interfaces so one Retrofit-created instance can serve every call.
 */
package ru.obterel.android.data.net.service

import response.OsmRoute
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService : CartService, CatalogService, ChatService, GeoService, InformationService, OrderService, UserService {

    /**
     * The caller passes the request address; an absolute one replaces the base URL.
     */
    @GET
    fun getOsmRoute(@Url url: String): Single<OsmRoute>

    @GET("wallet/personalCard")
    fun getWalletCardToken(@Query("token") token: String): Single<Any>
}
