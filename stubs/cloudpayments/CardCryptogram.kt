// Stands in for the CloudPayments SDK's card cryptogram (ru.cloudpayments.sdk.card), which is not served here.
// No cryptography: the card's data and the gateway's public key become one opaque value, which the stub
// backend's payment gateway reads back.
package ru.cloudpayments.sdk.card

import android.util.Base64

object CardCryptogram {
    /** The value a payment by the card sends in place of its data; [expiry] as "MM/YY". */
    fun create(number: String, expiry: String, cvc: String, publicKey: String): String =
        Base64.encodeToString(listOf(publicKey, number, expiry, cvc).joinToString("|").toByteArray(), Base64.NO_WRAP)
}
