/*
 * Declares city, department, geocoding, saved-address and courier-tracking calls. Lookups such as
 * suggestions, coordinates and reverse geocoding post request objects, while list reads use query
 * values that are dropped when null. The aliased DeliveryAddress type is both the
 * reverse-geocoding result and the body for editing a saved address.
 */
package ru.obterel.android.data.net.service

import delivery.DeliveryAddress as Address
import request.AddressByCoordinatesRequest
import request.CoordinatesRequest
import request.RemoveAddressRequest
import request.SuggestRequest
import response.Cities
import response.CourierRoute
import response.Coordinates
import response.Departments
import response.PriceTime
import response.SimpleResponse
import response.Suggestions
import response.UserAddresses
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GeoService {
    /**
     * displayWorkTime=true is fixed in the path, so every call sends it and the caller cannot
     * switch it off.
     */
    @GET("cities/list?displayWorkTime=true")
    fun cities(): Single<Cities>

    @GET("cities/departments")
    fun getDepartments(
        @Query("city_id") cityId: Int?
    ): Single<Departments>

    @POST("geo/suggest")
    fun getSuggestions(@Body body: SuggestRequest): Single<Suggestions>

    @POST("geo/coordinates")
    fun getCoordinates(@Body body: CoordinatesRequest): Single<Coordinates>

    @POST("geo/address")
    fun getAddressByCoordinates(@Body body: AddressByCoordinatesRequest): Single<Address>

    @POST("address/edit")
    fun updateUserAddress(@Body body: Address): Single<SimpleResponse>

    @GET("address")
    fun getUserAddresses(
        @Query("city_id") cityId: Int?,
        @Query("limit") limit: Int?
    ): Single<UserAddresses>

    @POST("address/delete")
    fun removeAddressById(
        @Body body: RemoveAddressRequest
    ): Single<SimpleResponse>

    /**
     * Both coordinates are always sent, as their decimal string forms.
     */
    @GET("geo/priceTime")
    fun getPriceTime(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double
    ): Single<PriceTime>

    /**
     * A null time drops from_time, while courier_id is always sent as given.
     */
    @GET("geo/courierRoute")
    fun getCourierRoute(
        @Query("from_time") time: Long?,
        @Query("courier_id") uid: String
    ): Single<CourierRoute>
}
