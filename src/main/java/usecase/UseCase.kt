/*
 * Provides the callback interface and the base use case. A subclass builds a Single. execute drops
 * any earlier subscription, maps errors through asApiError, subscribes on io and delivers on the
 * main thread. subscribeWith is a lighter path that adds onStart but no schedulers and no error
 * mapping.
 */
package usecase

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import errors.asApiError

interface UseCaseCallback<T> {
    fun onSuccess(result: T)
    fun onError(error: Throwable)

    /** Called when a request subscribed with [subscribeWith] starts. */
    fun onStart() {}
}

/** Subscribes [callback] to this request: onStart first, then its answer or error. */
fun <T : Any> Single<T>.subscribeWith(callback: UseCaseCallback<T>): Disposable {
    // onStart runs synchronously on the calling thread before the subscription is made. Answers
    // arrive on whatever thread the Single emits on.
    callback.onStart()
    return subscribe(callback::onSuccess, callback::onError)
}

/**
 * Same as subscribeWith, including the onStart call.
 */
fun <T : Any> Single<T>.subscribe(callback: UseCaseCallback<T>): Disposable = subscribeWith(callback)

/** Runs its request on the io scheduler and answers on the main thread; a new call replaces the last. */
abstract class UseCase<T : Any, P> {
    // Holds at most one live subscription per use case instance.
    private var disposable: Disposable? = null

    protected abstract fun build(params: P?): Single<T>

    fun execute(callback: UseCaseCallback<T>, params: P?) {
        // Disposes the previous run first, so an earlier callback gets no answer after a new
        // execute.
        reset()
        // Errors become API errors before they cross to the main thread. Unlike subscribeWith,
        // execute never calls onStart.
        disposable = build(params)
            .onErrorResumeNext { e: Throwable -> Single.error(e.asApiError()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback::onSuccess, callback::onError)
    }

    // Call this when the owner goes away to stop callbacks. A second call finds null and does
    // nothing.
    fun reset() {
        disposable?.dispose()
        disposable = null
    }
}
