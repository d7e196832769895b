/*
 * Declares the launch screen's navigation and prompts, and a view state that records each call as
 * a command tagged with the method's name.
 */
package views

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import mvp.OneExecution as OneExecutionStrategy

/**
 * Every method is annotated OneExecution, so nothing here is restored on a view that attaches
 * again.
 */
interface LaunchView : MvpView {
    @OneExecution
    fun openDelivery()

    @OneExecution
    fun showPrograms(hasReferralProgram: Boolean, hasBonusProgram: Boolean)

    @OneExecution
    fun openMain()

    @OneExecution
    fun showExitDialog()
}

/**
 * Each override passes OneExecutionStrategy, matching the single annotation used on the interface.
 */
class LaunchViewState : CommandViewState<LaunchView>(), LaunchView {
    override fun openDelivery() = command("openDelivery", OneExecutionStrategy) { it.openDelivery() }
    override fun showPrograms(hasReferralProgram: Boolean, hasBonusProgram: Boolean) =
        command("showPrograms", OneExecutionStrategy) { it.showPrograms(hasReferralProgram, hasBonusProgram) }
    override fun openMain() = command("openMain", OneExecutionStrategy) { it.openMain() }
    override fun showExitDialog() = command("showExitDialog", OneExecutionStrategy) { it.showExitDialog() }
}
