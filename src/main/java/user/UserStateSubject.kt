package user

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton
import ru.obterel.android.data.cache.AppCache
import state.UserState

/** Whether a user is logged in: starts from the cached user (kept while logged in), then follows [onNext]. */
@Singleton
class UserStateSubject @Inject constructor(cache: AppCache) : Observable<UserState>() {
    private val subject = BehaviorSubject.createDefault(
        cache.getUser()?.let { UserState.Authorized(it) } ?: UserState.Unauthorized
    )

    fun onNext(state: UserState) = subject.onNext(state)

    override fun subscribeActual(observer: Observer<in UserState>) = subject.subscribe(observer)
}
