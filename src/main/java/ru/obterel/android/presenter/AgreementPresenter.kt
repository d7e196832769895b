/*
 * Loads an info page for AgreementView through GetInfoPageUseCase, showing progress during the
 * request and an error flag if it fails.
 */
package ru.obterel.android.presenter

import view.AgreementView
import info.GetInfoPageUseCase
import entity.InfoPage
import types.InfoPageType
import usecase.UseCaseCallback
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class AgreementPresenter @Inject constructor(
        private val getInfoPageUseCase: GetInfoPageUseCase
) : BasePresenter<AgreementView>() {

    /**
     * Must be set before the first view attaches, because onFirstViewAttach loads the page at once
     * using the current value.
     */
    var infoPageType: InfoPageType = InfoPageType.PRIVATE_POLICY

    fun loadPage() {
        // Progress is hidden in both callbacks, but the error flag is cleared only on success, so
        // after a failure it stays visible until a later loadPage succeeds.
        viewState.setProgressVisible(true)
        getInfoPageUseCase.execute(
                callback = object : UseCaseCallback<InfoPage> {
                    override fun onSuccess(infoPage: InfoPage) {
                        viewState.setProgressVisible(false)
                        viewState.showContent(infoPage)
                        viewState.setErrorVisible(false)
                    }

                    override fun onError(throwable: Throwable) {
                        viewState.setProgressVisible(false)
                        viewState.setErrorVisible(true)
                    }

                },
                params = infoPageType)
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadPage()
    }
}
