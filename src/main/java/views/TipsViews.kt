/*
 * Carries two screens from presenter to view: paying a tip and its receipt. Each interface method
 * bears a Moxy strategy annotation, and the matching ViewState passes mvp's strategy of the same
 * name to command, with the method name as tag. The strategies are imported under a Strategy
 * suffix. Payment flow events are OneExecution, and everything on TipsReceiptView is
 * AddToEndSingle.
 */
package views

import entity.PaymentMethod
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** A tip for the courier: its amount and how it is paid. */
interface TipsView : MvpView {
    @AddToEndSingle fun showProgress(isInProgress: Boolean)
    /**
     * The list of types comes with the current choice, which may be null.
     */
    @AddToEndSingle fun showPaymentTypes(types: MutableList<PaymentMethod>, currentType: PaymentMethod?)
    /**
     * There are three ways on from the payment screen, each OneExecution: a request string, a
     * payment page URL and an order's receipt.
     */
    @OneExecution fun requestGooglePay(request: String)
    @OneExecution fun openPaymentPage(url: String)
    @OneExecution fun openReceipt(orderId: Int)
    @OneExecution fun showError(message: String?)
}

class TipsViewState : CommandViewState<TipsView>(), TipsView {
    override fun showProgress(isInProgress: Boolean) = command("showProgress", AddToEndSingleStrategy) { it.showProgress(isInProgress) }
    override fun showPaymentTypes(types: MutableList<PaymentMethod>, currentType: PaymentMethod?) =
        command("showPaymentTypes", AddToEndSingleStrategy) { it.showPaymentTypes(types, currentType) }
    override fun requestGooglePay(request: String) = command("requestGooglePay", OneExecutionStrategy) { it.requestGooglePay(request) }
    override fun openPaymentPage(url: String) = command("openPaymentPage", OneExecutionStrategy) { it.openPaymentPage(url) }
    override fun openReceipt(orderId: Int) = command("openReceipt", OneExecutionStrategy) { it.openReceipt(orderId) }
    override fun showError(message: String?) = command("showError", OneExecutionStrategy) { it.showError(message) }
}

/** The receipt of a paid tip. */
interface TipsReceiptView : MvpView {
    @AddToEndSingle fun showProgress(isInProgress: Boolean)
    @AddToEndSingle fun showPlaceholder()
    @AddToEndSingle fun showReceipt(url: String)
}

class TipsReceiptViewState : CommandViewState<TipsReceiptView>(), TipsReceiptView {
    override fun showProgress(isInProgress: Boolean) = command("showProgress", AddToEndSingleStrategy) { it.showProgress(isInProgress) }
    override fun showPlaceholder() = command("showPlaceholder", AddToEndSingleStrategy) { it.showPlaceholder() }
    override fun showReceipt(url: String) = command("showReceipt", AddToEndSingleStrategy) { it.showReceipt(url) }
}
