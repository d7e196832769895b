/*
 * Base Moxy presenter that holds reactive subscriptions in a group plus one separately set
 * disposable, and disposes them in onDestroy before the superclass's own cleanup.
 */
package ru.obterel.android.presenter

import disposables.DisposableGroup
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter
import moxy.MvpView

open class BasePresenter<E : MvpView> : MvpPresenter<E>() {

    private var disposable: Disposable? = null

    protected var compositeDisposable = DisposableGroup()

    /**
     * Установка новой дисподабл
     * @param d дисподабл
     */
    protected fun setDisposable(d: Disposable?) {
        // Only the latest disposable is kept, and only that one is disposed in onDestroy.
        disposable = d
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        // Disposes only when one was set and is not already disposed.
        if (disposable == null || !disposable!!.isDisposed) {
            if (disposable != null) {
                disposable!!.dispose()
            }
        }
        super.onDestroy()
    }

}
