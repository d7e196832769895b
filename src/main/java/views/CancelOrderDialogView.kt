/*
 * Contract for the cancellation dialog: loading and the final message are replayed to a recreated
 * dialog, while finishing and errors fire once. Interface annotations and override strategies
 * match.
 */
package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

interface CancelOrderDialogView : MvpView {
    @AddToEndSingle fun setLoading(value: Boolean)
    @OneExecution fun finish()
    /**
     * Add-to-end-single, so after rotation the dialog still shows the price and phone it last got.
     */
    @AddToEndSingle fun showFinalMessage(finalPrice: Float, phoneNumber: String)
    /**
     * One-execution: after rotation the error is not shown again.
     */
    @OneExecution fun showError(message: Int)
}

class CancelOrderDialogViewState : CommandViewState<CancelOrderDialogView>(), CancelOrderDialogView {
    override fun setLoading(value: Boolean) = command("setLoading", AddToEndSingleStrategy) { it.setLoading(value) }
    override fun finish() = command("finish", OneExecutionStrategy) { it.finish() }
    override fun showFinalMessage(finalPrice: Float, phoneNumber: String) =
        command("showFinalMessage", AddToEndSingleStrategy) { it.showFinalMessage(finalPrice, phoneNumber) }
    override fun showError(message: Int) = command("showError", OneExecutionStrategy) { it.showError(message) }
}
