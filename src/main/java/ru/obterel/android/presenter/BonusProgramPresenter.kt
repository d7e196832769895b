/*
 * Fetches the bonus program once, on the first view attach, and shows it on the view; if the load
 * fails, it shows the error's message instead.
 */
package ru.obterel.android.presenter

import views.BonusProgramView
import user.GetBonusProgramUseCase
import entity.BonusProgram
import usecase.UseCaseCallback
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class BonusProgramPresenter @Inject constructor(
        private val getBonusProgramUseCase: GetBonusProgramUseCase,
) : BasePresenter<BonusProgramView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadBonusProgram()
    }

    private fun loadBonusProgram() {
        getBonusProgramUseCase.execute(object : UseCaseCallback<BonusProgram> {
            override fun onSuccess(response: BonusProgram) {
                viewState.showProgram(response)
            }

            override fun onError(error: Throwable) {
                // The message may be null, and the view receives it as it is.
                viewState.showErrorMessage(error.message)
            }
        }, null)
    }
}
