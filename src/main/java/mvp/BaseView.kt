/*
 * Declares the error and message calls every screen view shares.
 */
package mvp

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

/**
 * Each call is OneExecution, so it reaches a view once and is not shown again after the view is
 * recreated.
 */
interface BaseView : MvpView {
    @OneExecution
    fun showErrorMessage(error: String?)

    @OneExecution
    fun showDefaultError()

    @OneExecution
    fun showMessage(message: Int)

    @OneExecution
    fun showError(e: Throwable)
}
