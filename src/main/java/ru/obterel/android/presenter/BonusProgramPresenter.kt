package ru.obterel.android.presenter

import view.BonusProgramView
import user.GetBonusProgramUseCase
import model.BonusProgram
import usecase.UseCaseCallback
import moxy.InjectViewState

@InjectViewState
class BonusProgramPresenter(
        private val getBonusProgramUseCase: GetBonusProgramUseCase,
) : BasePresenter<BonusProgramView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadBonusProgram()
    }

    private fun loadBonusProgram() {
        getBonusProgramUseCase.execute(object : UseCaseCallback<BonusProgram>() {
            override fun onSuccess(response: BonusProgram) {
                viewState.showBonusProgram(response)
            }

            override fun onError(error: Throwable) {
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }
}
