/*
 * Wraps an RxJava CompositeDisposable; after dispose, any Disposable added later is disposed at
 * once instead of being kept.
 */
package disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** The subscriptions of a presenter, released together. */
class DisposableGroup {
    private val disposables = CompositeDisposable()

    fun add(disposable: Disposable) = disposables.add(disposable)

    fun dispose() = disposables.dispose()
}
