// Stand-in for Google Pay (play-services-wallet), which is not served: a client that is never ready to pay.
package com.google.android.gms.wallet

import android.app.Activity
import com.google.android.gms.tasks.Task

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}

class PaymentsClient internal constructor() {
    /** Always "not ready": nothing can be paid with Google Pay here. */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Task.forResult(false)
}

object Wallet {
    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions): PaymentsClient = PaymentsClient()

    class WalletOptions private constructor(val environment: Int, val theme: Int) {
        class Builder {
            private var environment = 0
            private var theme = 0

            fun setEnvironment(environment: Int) = apply { this.environment = environment }

            fun setTheme(theme: Int) = apply { this.theme = theme }

            fun build() = WalletOptions(environment, theme)
        }
    }
}
