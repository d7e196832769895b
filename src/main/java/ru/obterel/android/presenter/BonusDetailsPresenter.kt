package ru.obterel.android.presenter

import view.BonusDetailsView
import user.GetUserUseCase
import user.GetUserWithBonusProgramAndSettingsUseCase
import model.BonusProgram
import model.User
import settings.BonusCodes
import usecase.UseCaseCallback
import moxy.InjectViewState

@InjectViewState
class BonusDetailsPresenter(
        private val getUserWithBonusProgramAndSettings: GetUserWithBonusProgramAndSettingsUseCase,
        private val getUserUseCase: GetUserUseCase,
) : BasePresenter<BonusDetailsView>() {
    private var bonusProgram: BonusProgram? = null
    private var paymentPercent: Int? = null
    private var isFirstGettingPhone = true

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadUserWithBonusProgram()
    }

    private fun loadUserWithBonusProgram() {
        getUserWithBonusProgramAndSettings.execute(object : UseCaseCallback<GetUserWithBonusProgramAndSettingsUseCase.Result>() {
            override fun onSuccess(response: GetUserWithBonusProgramAndSettingsUseCase.Result) {
                bonusProgram = response.bonusProgram
                response.user.cardInfo?.let {
                    viewState.showCardInfo(it, response.bonusProgram)
                }
                val bonusCardNumber = response.user.cardNumber
                val codeType = response.bonusCodes?.codeType ?: BonusCodes.CodeType.NOT_SELECTED
                viewState.setBonusCode(bonusCardNumber, codeType)
                paymentPercent = response.bonusCodes?.percent ?: 100
                viewState.setPaymentPercent(response.bonusCodes?.percent ?: 100)
            }

            override fun onError(error: Throwable) {
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }

    fun loadUserOnDemand(showUserPhone: Boolean) {
        if (!showUserPhone || !isFirstGettingPhone) return
        getUserUseCase.execute(object : UseCaseCallback<User>() {
            override fun onSuccess(response: User) {
                viewState.setBonusCardNumber(response.bonusCardNumber ?: "")
                isFirstGettingPhone = false
            }

            override fun onError(error: Throwable) {
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }

    fun showPaymentDetails() {
        val bonusProgram = this.bonusProgram ?: return
        val paymentPercent = this.paymentPercent ?: return
        viewState.showPaymentDetails(bonusProgram, paymentPercent)
    }
}
