package bank

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens the bank app that pays an invoice of the fast payment system, when one is installed. */
class BankInvoiceLauncher {
    fun open(activity: Activity, bankInvoiceId: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("bank100000000000://sbp/invoice/$bankInvoiceId")))
        } catch (e: ActivityNotFoundException) {
        }
    }
}
