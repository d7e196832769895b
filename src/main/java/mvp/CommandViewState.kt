/*
 * Lets a view state be written by hand. Each view method calls command, which wraps the call in a
 * ViewCommand with a tag and strategy. The strategy decides whether the command is kept and
 * replayed to views that attach later. The two strategy constants below are what the view states
 * pass.
 */
package mvp

import moxy.MvpView
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.StateStrategy

/**
 * Base of the hand-written view states: each view call becomes a [ViewCommand] that Moxy keeps by
 * its strategy and replays to views attached later.
 */
abstract class CommandViewState<V : MvpView> : MvpViewState<V>() {
    /**
     * Runs action on every attached view and records it through the strategy for views attached
     * later.
     */
    protected fun command(tag: String, strategy: Class<out StateStrategy>, action: (V) -> Unit) {
        val command = object : ViewCommand<V>(tag, strategy) {
            override fun apply(view: V) = action(view)
        }
        // Lets the strategy store the command, or drop older ones, before any view gets it.
        viewCommands.beforeApply(command)
        // With no view attached the command stays only in the queue, to be replayed on attach.
        if (hasNotView()) return
        for (view in views) command.apply(view)
        // Lets the strategy drop the command once views have it, as OneExecution does.
        viewCommands.afterApply(command)
    }
}

/**
 * Every error and message call is one-shot.
 */
class BaseViewState : CommandViewState<BaseView>(), BaseView {
    override fun showErrorMessage(error: String?) = command("showErrorMessage", OneExecution) { it.showErrorMessage(error) }
    override fun showDefaultError() = command("showDefaultError", OneExecution) { it.showDefaultError() }
    override fun showMessage(message: Int) = command("showMessage", OneExecution) { it.showMessage(message) }
    override fun showError(e: Throwable) = command("showError", OneExecution) { it.showError(e) }
}

/**
 * Runs a command once on a view and then removes it from the queue.
 */
val OneExecution = moxy.viewstate.strategy.OneExecutionStateStrategy::class.java
/** By tag: all commands here are one class, and each view method's command replaces only its own earlier one. */
val AddToEndSingle = moxy.viewstate.strategy.AddToEndSingleTagStrategy::class.java
