/*
 * The program is kept for a returning view by add-to-end-single, while an error message, which may
 * be null, is shown only once.
 */
package views

import entity.BonusProgram
import moxy.MvpView

/** The bonus program's rules screen. */
interface BonusProgramView : MvpView {
    fun showProgram(program: BonusProgram)
    fun showErrorMessage(error: String?)
}

class BonusProgramViewState : mvp.CommandViewState<BonusProgramView>(), BonusProgramView {
    override fun showProgram(program: BonusProgram) = command("showProgram", mvp.AddToEndSingle) { it.showProgram(program) }
    override fun showErrorMessage(error: String?) = command("showErrorMessage", mvp.OneExecution) { it.showErrorMessage(error) }
}
