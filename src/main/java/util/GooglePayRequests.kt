package util

import org.json.JSONArray
import org.json.JSONObject

/** The Google Pay API request bodies (API version 2, cards only). */
object GooglePayRequests {
    private fun baseRequest() = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    private fun cardPaymentMethod() = JSONObject()
        .put("type", "CARD")
        .put("parameters", JSONObject()
            .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
            .put("allowedCardNetworks", JSONArray(listOf("MASTERCARD", "VISA"))))

    /** Null when the request cannot be built. */
    fun isReadyToPayRequest(): JSONObject? = runCatching {
        baseRequest().put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod()))
    }.getOrNull()
}
