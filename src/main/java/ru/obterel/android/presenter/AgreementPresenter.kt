package ru.obterel.android.presenter

import view.AgreementView
import info.GetInfoPageUseCase
import entity.InfoPage
import type.InfoPageType
import usecase.UseCaseCallback
import moxy.InjectViewState

@InjectViewState
class AgreementPresenter(
        private val getInfoPageUseCase: GetInfoPageUseCase
) : BasePresenter<AgreementView>() {

    /**
     * Set this before the first view attach, because loading starts there.
     */
    var infoPageType: InfoPageType = InfoPageType.PRIVATE_POLICY

    fun loadPage() {
        // Loading is cleared on both outcomes, and success also hides any earlier error.
        viewState.setLoading(true)
        getInfoPageUseCase.execute(
                callback = object : UseCaseCallback<InfoPage>() {
                    override fun onSuccess(infoPage: InfoPage) {
                        viewState.setLoading(false)
                        viewState.showPage(infoPage)
                        viewState.showError(false)
                    }

                    override fun onError(throwable: Throwable) {
                        viewState.setLoading(false)
                        viewState.showError(true)
                    }

                },
                params = infoPageType)
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadPage()
    }
}
