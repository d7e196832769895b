package util

import disposables.DisposableGroup
import io.reactivex.disposables.Disposable

object DisposableUtils {
    fun addTo(disposable: Disposable, group: DisposableGroup) {
        group.add(disposable)
    }
}
