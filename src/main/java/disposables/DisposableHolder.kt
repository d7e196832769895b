/*
 * Holds one reference: set overwrites the previous Disposable without disposing it, and
 * disposable() returns null before the first set.
 */
package disposables

import io.reactivex.disposables.Disposable

/** Keeps the latest subscription of a chain of requests, so it can be cancelled. */
class DisposableHolder {
    private var disposable: Disposable? = null

    fun set(disposable: Disposable) {
        this.disposable = disposable
    }

    fun disposable(): Disposable? = disposable
}
