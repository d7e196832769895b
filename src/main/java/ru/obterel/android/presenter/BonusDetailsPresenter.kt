/*
 * When the first view attaches, it loads the user together with the bonus program and bonus-code
 * settings. It pushes card info, the code and the payment percent to the view. It keeps the
 * program and percent so that showPaymentDetails can reuse them, and that method does nothing
 * until this load has succeeded. A separate user load shows the bonus card number in a toast, and
 * stops being made after one success.
 */
package ru.obterel.android.presenter

import view.BonusDetailsView
import user.GetUserUseCase
import user.GetUserWithBonusProgramAndSettingsUseCase
import entity.BonusProgram
import model.User
import settings.BonusCodes
import usecase.UseCaseCallback
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class BonusDetailsPresenter @Inject constructor(
        private val getUserWithBonusProgramAndSettings: GetUserWithBonusProgramAndSettingsUseCase,
        private val getUserUseCase: GetUserUseCase,
) : BasePresenter<BonusDetailsView>() {
    private var bonusProgram: BonusProgram? = null
    private var paymentPercent: Int? = null
    /**
     * Cleared only when an on-demand load succeeds, so after a failure the next call tries again.
     */
    private var isFirstGettingPhone = true

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadUserWithBonusProgram()
    }

    private fun loadUserWithBonusProgram() {
        getUserWithBonusProgramAndSettings.execute(object : UseCaseCallback<GetUserWithBonusProgramAndSettingsUseCase.Result> {
            override fun onSuccess(response: GetUserWithBonusProgramAndSettingsUseCase.Result) {
                bonusProgram = response.bonusProgram
                // Card details are bound only when the user has card info; the code and percent
                // below are shown in either case.
                response.user.cardInfo?.let {
                    viewState.bindData(it, response.bonusProgram)
                }
                val bonusCardNumber = response.user.cardNumber
                // Missing bonus-code settings fall back to NOT_SELECTED here and to 100 percent
                // below.
                val codeType = response.bonusCodes?.codeType ?: BonusCodes.CodeType.NOT_SELECTED
                viewState.showCode(bonusCardNumber, codeType)
                paymentPercent = response.bonusCodes?.percent ?: 100
                viewState.showPaymentPercent(response.bonusCodes?.percent ?: 100)
            }

            override fun onError(error: Throwable) {
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }

    fun loadUserOnDemand(showUserPhone: Boolean) {
        if (!showUserPhone || !isFirstGettingPhone) return
        getUserUseCase.execute(object : UseCaseCallback<User> {
            override fun onSuccess(response: User) {
                // A null card number is shown as empty text.
                viewState.showNameToast(response.bonusCardNumber ?: "")
                isFirstGettingPhone = false
            }

            override fun onError(error: Throwable) {
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }

    fun showPaymentDetails() {
        // Both values stay null until loadUserWithBonusProgram succeeds, so an early call returns
        // without showing anything.
        val bonusProgram = this.bonusProgram ?: return
        val paymentPercent = this.paymentPercent ?: return
        viewState.showBonusProgramInfo(bonusProgram, paymentPercent)
    }
}
