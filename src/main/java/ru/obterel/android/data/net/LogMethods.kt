/*
 * Retrofit interface with one POST that sends a LogBody to mobile-log and emits Unit.
 */
package ru.obterel.android.data.net

import request.LogBody

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

interface LogMethods {

    @POST("mobile-log")
    fun logInternalServerError(@Body body: LogBody): Single<Unit>

}
