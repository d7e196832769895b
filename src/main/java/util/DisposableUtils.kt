package util

import disposables.DisposableHolder
import io.reactivex.disposables.Disposable

object DisposableUtils {
    /** Keeps [disposable] in [holder] as its latest subscription. */
    fun addTo(disposable: Disposable, holder: DisposableHolder) = holder.set(disposable)
}
