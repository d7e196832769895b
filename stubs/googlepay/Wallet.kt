// Stand-in for Google Pay (play-services-wallet), which is not served: a client that is never ready to pay.
package com.google.android.gms.wallet

import android.app.Activity
import com.google.android.gms.tasks.Task

class IsReadyToPayRequest private constructor() {
    companion object {
        /**
         * The JSON is dropped, unlike the library's request, which is built from it.
         */
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest()
    }
}

class PaymentsClient internal constructor() {
    /** Always "not ready": nothing can be paid with Google Pay here. */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Task.forResult(false)

    /** Nothing can be paid: the request fails as Google Pay's does when no card can pay. */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> = Task.failed(com.google.android.gms.common.api.ApiException(8))
}

object Wallet {
    /**
     * Activity and options are not read, so the environment and theme set on the builder reach no
     * client.
     */
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient = PaymentsClient()

    class WalletOptions private constructor() {
        class Builder {
            fun setEnvironment(environment: Int) = this

            fun setTheme(theme: Int) = this

            fun build() = WalletOptions()
        }
    }
}

/** The payment data Google Pay hands back; never any here. */
class PaymentData private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        @JvmStatic
        fun getFromIntent(intent: android.content.Intent): PaymentData? = null
    }
}

class PaymentDataRequest private constructor() {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest()
    }
}

/** Google Pay's payment sheet is not rebuilt: no result comes back. */
object AutoResolveHelper {
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {}
}
