package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleS
import mvp.OneExecution as OneExecutionS

interface CancelOrderDialogView : MvpView {
    @AddToEndSingle fun setLoading(value: Boolean)
    @OneExecution fun finish()
    @AddToEndSingle fun showFinalMessage(finalPrice: Float, phoneNumber: String)
    @OneExecution fun showError(message: Int)
}

class CancelOrderDialogViewState : CommandViewState<CancelOrderDialogView>(), CancelOrderDialogView {
    override fun setLoading(value: Boolean) = command("setLoading", AddToEndSingleS) { it.setLoading(value) }
    override fun finish() = command("finish", OneExecutionS) { it.finish() }
    override fun showFinalMessage(finalPrice: Float, phoneNumber: String) =
        command("showFinalMessage", AddToEndSingleS) { it.showFinalMessage(finalPrice, phoneNumber) }
    override fun showError(message: Int) = command("showError", OneExecutionS) { it.showError(message) }
}
