/*
 * Assembles Google Pay request bodies from two shared builders and reads the token back from the
 * answer; each public function wraps its org.json calls in runCatching, so an error gives null
 * instead of a throw.
 */
package util

import org.json.JSONArray
import org.json.JSONObject

/** The Google Pay API request bodies (API version 2, cards only). */
object GooglePayRequests {
    private fun baseRequest() = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    /**
     * Builds a new object on every call, so adding tokenizationSpecification for a payment never
     * reaches the readiness request.
     */
    private fun cardPaymentMethod() = JSONObject()
        .put("type", "CARD")
        .put("parameters", JSONObject()
            .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
            .put("allowedCardNetworks", JSONArray(listOf("MASTERCARD", "VISA"))))

    /** Null when the request cannot be built. */
    fun isReadyToPayRequest(): JSONObject? = runCatching {
        baseRequest().put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod()))
    }.getOrNull()

    /** A card payment of [amount] roubles, the token made for the payment gateway. */
    fun paymentDataRequest(amount: Int): JSONObject? = runCatching {
        // The amount is sent as a whole-rouble string, for example 1500 as "1500".
        baseRequest()
            .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod().put("tokenizationSpecification", JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", JSONObject().put("gateway", "cloudpayments")))))
            .put("transactionInfo", JSONObject()
                .put("totalPriceStatus", "FINAL")
                .put("totalPrice", amount.toString())
                .put("currencyCode", "RUB"))
    }.getOrNull()

    /** The payment token in Google Pay's answer (paymentMethodData.tokenizationData.token), or null. */
    fun getPaymentToken(paymentData: String): String? = runCatching {
        // A missing key or malformed JSON throws inside runCatching and comes back as null.
        JSONObject(paymentData).getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token")
    }.getOrNull()
}
