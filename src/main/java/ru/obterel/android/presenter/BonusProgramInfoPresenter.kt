/*
 * Holds a bonus program and payment percent set from outside, and on the first view attach pushes
 * each one that is non-null to the view.
 */
package ru.obterel.android.presenter

import view.BonusProgramInfoView
import entity.BonusProgram
import moxy.InjectViewState

@InjectViewState
class BonusProgramInfoPresenter : BasePresenter<BonusProgramInfoView>() {
    private var bonusProgram: BonusProgram? = null
    private var paymentPercent: Int? = null

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        showBonusProgramInfo()
    }

    private fun showBonusProgramInfo() {
        bonusProgram?.let { value -> viewState.showBonusProgram(value) }
        paymentPercent?.let { value -> viewState.showPaymentPercent(value) }
    }

    /**
     * This only stores the values; they reach the view only if it is called before the first
     * attach, because nothing sends them again later.
     */
    fun setBonusProgramInfo(bonusProgram: BonusProgram?, paymentPercent: Int?) {
        this.bonusProgram = bonusProgram
        this.paymentPercent = paymentPercent
    }
}
