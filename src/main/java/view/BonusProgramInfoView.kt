/*
 * Both calls are add-to-end-single with separate tags, so a returning view gets the last program
 * and the last percent, in the order they were last sent.
 */
package view

import entity.BonusProgram
import moxy.MvpView

/** The bonus program's levels and payment rule, over the bonus card. */
interface BonusProgramInfoView : MvpView {
    fun showBonusProgram(program: BonusProgram)
    fun showPaymentPercent(percent: Int)
}

class BonusProgramInfoViewState : mvp.CommandViewState<BonusProgramInfoView>(), BonusProgramInfoView {
    override fun showBonusProgram(program: BonusProgram) = command("showBonusProgram", mvp.AddToEndSingle) { it.showBonusProgram(program) }
    override fun showPaymentPercent(percent: Int) = command("showPaymentPercent", mvp.AddToEndSingle) { it.showPaymentPercent(percent) }
}
