/*
 * Wraps the payment data string that an intent carries. fromIntent yields null when the intent has
 * no string under EXTRA_PAYMENT_DATA; otherwise it gives an object whose toJson returns that
 * string unchanged.
 */
package ru.obterel.android.view.fragment

import android.content.Intent

/** A payment service's answer to request 42: the payment data, JSON, as the result intent carries it. */
class CheckoutResult private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

        fun fromIntent(intent: Intent): CheckoutResult? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let(::CheckoutResult)
    }
}
