/*
 * An injectable empty helper and a token encoder that keeps no state.
 */
package util

import javax.inject.Inject

/** The cart's helpers of the checkout screen. */
class CartHelper @Inject constructor()

/** A payment service's token as the backend takes it: Base64 of its JSON. */
object PaymentTokenConverter {
    /**
     * Encodes the UTF-8 bytes with NO_WRAP, so the result has no line breaks.
     */
    fun convert(token: String): String = android.util.Base64.encodeToString(token.toByteArray(), android.util.Base64.NO_WRAP)
}
