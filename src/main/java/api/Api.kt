package api

import io.reactivex.Single
import javax.inject.Inject
import request.PushTokenRequest
import retrofit2.Response
import ru.obterel.android.data.net.service.ApiService

/** The push calls of the backend, with their bodies built from plain values. */
class Api @Inject constructor(private val service: ApiService) {
    fun sendPushToken(token: String, isEnabled: Boolean, type: String): Single<Response<Void>> =
        service.sendPushToken(PushTokenRequest(token, isEnabled, type))
}
