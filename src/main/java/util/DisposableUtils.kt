/*
 * Files an Rx subscription into a group or a holder, and Kotlin picks the overload by the type of
 * the second argument.
 */
package util

import disposables.DisposableGroup
import disposables.DisposableHolder
import io.reactivex.disposables.Disposable

object DisposableUtils {
    fun addTo(disposable: Disposable, group: DisposableGroup) {
        group.add(disposable)
    }

    /** Keeps [disposable] in [holder] as its latest subscription. */
    fun addTo(disposable: Disposable, holder: DisposableHolder) = holder.set(disposable)
}
