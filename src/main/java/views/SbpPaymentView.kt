/*
 * Carries the fast payment system screen from presenter to view. SbpPaymentViewState mirrors each
 * Moxy annotation on SbpPaymentView with mvp's strategy of the same name when it builds its tagged
 * command. The bank list and loading flag are AddToEndSingle, and opening the payment is
 * OneExecution.
 */
package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import sbp.SbpMember
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** Paying by the fast payment system: the banks to pay in, and the payment in the chosen one. */
interface SbpPaymentView : MvpView {
    @AddToEndSingle fun showMembers(members: List<SbpMember>)
    @AddToEndSingle fun showLoading(show: Boolean)
    @OneExecution fun openPayment(url: String, qrUrl: String, bankInvoiceId: String, intentUrl: String)
}

class SbpPaymentViewState : CommandViewState<SbpPaymentView>(), SbpPaymentView {
    override fun showMembers(members: List<SbpMember>) = command("showMembers", AddToEndSingleStrategy) { it.showMembers(members) }
    override fun showLoading(show: Boolean) = command("showLoading", AddToEndSingleStrategy) { it.showLoading(show) }
    /**
     * All four payment strings travel in a single command, so the view receives them together.
     */
    override fun openPayment(url: String, qrUrl: String, bankInvoiceId: String, intentUrl: String) =
        command("openPayment", OneExecutionStrategy) { it.openPayment(url, qrUrl, bankInvoiceId, intentUrl) }
}
