/*
 * Contract for the change dialog: the amount and banknotes are replayed to a recreated dialog,
 * while closing and the error fire once.
 */
package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

interface CartChangeView : MvpView {
    @AddToEndSingle
    fun showChange(amountClean: Float, banknotes: List<Int>)

    @OneExecution
    fun close()

    @OneExecution
    fun showError()
}

class CartChangeViewState : CommandViewState<CartChangeView>(), CartChangeView {
    /**
     * Add-to-end-single: only the latest amount and banknote list are kept.
     */
    override fun showChange(amountClean: Float, banknotes: List<Int>) =
        command("showChange", AddToEndSingleStrategy) { it.showChange(amountClean, banknotes) }
    /**
     * One-execution, so a recreated dialog is not closed again.
     */
    override fun close() = command("close", OneExecutionStrategy) { it.close() }
    override fun showError() = command("showError", OneExecutionStrategy) { it.showError() }
}
