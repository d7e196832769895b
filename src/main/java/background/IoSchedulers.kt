/*
 * Gives RxJava's shared scheduler for blocking input and output work.
 */
package background

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object IoSchedulers {
    fun io(): Scheduler = Schedulers.io()
}
