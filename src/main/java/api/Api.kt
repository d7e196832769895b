/*
 * Wraps the push endpoints: it builds the request bodies from plain values and turns the HTTP
 * answer into a Boolean.
 */
package api

import io.reactivex.Single
import javax.inject.Inject
import request.PushTokenRequest
import request.ReceivedPushRequest
import retrofit2.Response
import ru.obterel.android.data.net.service.ApiService

/** The push calls of the backend, with their bodies built from plain values. */
class Api @Inject constructor(private val service: ApiService) {
    /**
     * A non-2xx answer still arrives as a Response, so the calls below report it as false; only a
     * call that fails outright, such as one with no network, errors the Single.
     */
    fun sendPushToken(token: String, isEnabled: Boolean, type: String): Single<Response<Void>> =
        service.sendPushToken(PushTokenRequest(token, isEnabled, type))

    /** Whether the backend took the token. */
    fun registerPushToken(token: String, isEnabled: Boolean, type: String): Single<Boolean> =
        sendPushToken(token, isEnabled, type).map { it.isSuccessful }

    /** Reports the push [messageId] of [userId] received; answers whether the backend took it. */
    fun markMessageRead(messageId: String, userId: String): Single<Boolean> =
        service.sendReceivedPushNotification(ReceivedPushRequest(messageId, userId)).map { it.isSuccessful }
}
