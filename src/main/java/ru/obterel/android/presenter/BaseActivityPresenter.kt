/*
 * Listens for cart errors once the first view attaches and shows each one on the view; a client
 * API error also starts a catalog refresh. It also offers a stop-list check and reset, plus a
 * remote user load that the caller starts. Every use case here runs with a callback that ignores
 * both success and failure, so only the error stream ever reaches the view. The subscription's
 * Disposable goes into compositeDisposable, so it lives as long as that container from
 * BasePresenter.
 */
package ru.obterel.android.presenter

import cart.CheckStopListUseCase
import cart.LocalCartErrorSubject
import mvp.BaseView
import catalog.UpdateCatalogUseCase
import user.GetUserFromRemoteUseCase
import model.User
import errors.ApiError
import usecase.UseCaseCallback
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class BaseActivityPresenter @Inject constructor(
    private val localCartErrorSubject: LocalCartErrorSubject,
    private val checkStopListUseCase: CheckStopListUseCase,
    private val updateCatalogUseCase: UpdateCatalogUseCase,
) : BasePresenter<BaseView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Subscribing in onFirstViewAttach means one subscription per presenter, not a new one on
        // every attach.
        localCartErrorSubject.subscribe(object : Observer<Throwable> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onNext(error: Throwable) {
                // A client error refreshes the catalog before it is shown; any other error type is
                // only shown.
                if (error is ApiError.ClientErrorException) {
                    updateCatalog()
                }
                viewState.showError(error)
            }

            override fun onComplete() {}

            override fun onError(e: Throwable) {}
        })
    }

    private fun updateCatalog() {
        updateCatalogUseCase.execute(CatalogUpdateObserver(), null)
    }

    private class CatalogUpdateObserver : UseCaseCallback<Boolean> {
        override fun onSuccess(response: Boolean) {}
        override fun onError(error: Throwable) {}
    }

    fun checkStopList() {
        checkStopListUseCase.execute(CheckStopListObserver(), null)
    }

    fun resetStopList() {
        checkStopListUseCase.reset()
    }

    /**
     * The use case comes in as an argument rather than being injected, and UserFromRemoteObserver
     * drops its result.
     */
    fun loadUserFromRemote(getUserFromRemoteUseCase: GetUserFromRemoteUseCase) {
        getUserFromRemoteUseCase.execute(UserFromRemoteObserver(), null)
    }

    private class CheckStopListObserver : UseCaseCallback<Unit> {
        override fun onSuccess(response: Unit) {}
        override fun onError(error: Throwable) {}
    }

    private class UserFromRemoteObserver : UseCaseCallback<User> {
        override fun onSuccess(response: User) {}
        override fun onError(error: Throwable) {}
    }
}
