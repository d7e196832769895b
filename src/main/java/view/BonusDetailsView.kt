/*
 * Presenter calls become tagged commands on the view state. Card data, code and percent are kept
 * for a returning view, while the name toast, program info and errors fire once.
 */
package view

import entity.BonusProgram
import model.User
import moxy.MvpView
import settings.BonusCodes

/** The bonus card screen. */
interface BonusDetailsView : MvpView {
    fun bindData(info: User.CardInfo, program: BonusProgram)
    fun showCode(url: String?, typeCode: BonusCodes.CodeType)
    fun showPaymentPercent(paymentPercent: Int)
    fun showNameToast(name: String)
    fun showBonusProgramInfo(bonusProgram: BonusProgram, paymentPercent: Int)
    fun showErrorMessage(error: String?)
}

class BonusDetailsViewState : mvp.CommandViewState<BonusDetailsView>(), BonusDetailsView {
    /**
     * Add-to-end-single with its own tag, so a later bindData replaces an earlier one in the
     * replay.
     */
    override fun bindData(info: User.CardInfo, program: BonusProgram) = command("bindData", mvp.AddToEndSingle) { it.bindData(info, program) }
    override fun showCode(url: String?, typeCode: BonusCodes.CodeType) = command("showCode", mvp.AddToEndSingle) { it.showCode(url, typeCode) }
    override fun showPaymentPercent(paymentPercent: Int) = command("showPaymentPercent", mvp.AddToEndSingle) { it.showPaymentPercent(paymentPercent) }
    /**
     * One-execution, so rotating the screen does not repeat the toast.
     */
    override fun showNameToast(name: String) = command("showNameToast", mvp.OneExecution) { it.showNameToast(name) }
    override fun showBonusProgramInfo(bonusProgram: BonusProgram, paymentPercent: Int) =
        command("showBonusProgramInfo", mvp.OneExecution) { it.showBonusProgramInfo(bonusProgram, paymentPercent) }
    override fun showErrorMessage(error: String?) = command("showErrorMessage", mvp.OneExecution) { it.showErrorMessage(error) }
}
