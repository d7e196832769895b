// Stands in for a bank's invoice payment SDK (bank.BankInvoiceLauncher), which is not served here: it would open the
// bank's app on an invoice of the fast payment system. No bank app is rebuilt, so opening an invoice opens nothing;
// the payment page the checkout opens beside it (PaymentActivity) still ends the payment.
package bank

import android.app.Activity

class BankInvoiceLauncher {
    fun open(activity: Activity, bankInvoiceId: String) {}
}
