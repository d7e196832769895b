/*
 * Holds the current UserState in a BehaviorSubject and acts as an Observable of it. Only onNext
 * changes the state, and every subscriber receives it on the main thread.
 */
package user

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton
import ru.obterel.android.data.cache.AppCache
import state.UserState

/**
 * Whether a user is logged in: starts from the cached user (kept while logged in), then follows [onNext], which
 * the use cases that sign in, load, save or sign out the user call; observers get it on the main thread.
 */
@Singleton
class UserStateSubject @Inject constructor(cache: AppCache) : Observable<UserState>() {
    /**
     * Seeded at construction from the cached user. A BehaviorSubject replays the latest value, so
     * a new observer gets the current state at once.
     */
    private val subject = BehaviorSubject.createDefault(
        cache.getUser()?.let { UserState.Authorized(it) } ?: UserState.Unauthorized
    )

    /**
     * The new state is also replayed to later subscribers.
     */
    fun onNext(state: UserState) = subject.onNext(state)

    /**
     * Each observer gets its own main-thread chain over the same subject. The subject itself is
     * never handed out.
     */
    override fun subscribeActual(observer: Observer<in UserState>) = subject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
}
