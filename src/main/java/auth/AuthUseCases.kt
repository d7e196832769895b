/*
 * Runs the phone login. One use case asks for a code and reports how long to wait before a retry,
 * another checks the code and opens the session, and a third starts a messenger login. Checking
 * stores the token and the user in AppCache before it publishes the signed-in state, so followers
 * of UserStateSubject find the cache already filled.
 */
package auth

import authmethods.MessengerCode
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import model.User
import models.SendSmsCodeResult
import request.SendSmsRequest
import request.SmsCodeRequest
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import state.UserState
import user.UserStateSubject
import usecase.UseCase

/** Asks the backend (POST user/register) to send a login code to the phone. */
class SendSmsCodeUseCase @Inject constructor(private val api: ApiService) : UseCase<SendSmsCodeResult, SendSmsCodeUseCase.Params>() {
    class Params(val phone: String, val type: AuthType)

    /**
     * params!! throws when params is null; of the answer, only retrySeconds is kept.
     */
    override fun build(params: Params?): Single<SendSmsCodeResult> =
        api.sendSmsCode(SendSmsRequest(params!!.phone, params.type.key)).map { SendSmsCodeResult(it.retrySeconds) }
}

/** Checks the code (POST user/registerCheck) and keeps the session it opens: the token and the user. */
class CheckCodeUseCase @Inject constructor(
    private val api: ApiService,
    private val appCache: AppCache,
    private val userState: UserStateSubject
) : UseCase<User, CheckCodeUseCase.Params>() {
    class Params(val phone: String, val code: String?, val generatedToken: String?)

    /**
     * When the answer has no user, a User that carries only the entered phone is published
     * instead, so Authorized always holds a user.
     */
    override fun build(params: Params?): Single<User> =
        api.checkSmsCode(SmsCodeRequest(params!!.phone, params.code, params.generatedToken)).map {
            /**
             * These are saved before the state is published; a null user is saved as null.
             */
            appCache.setToken(it.token)
            appCache.setUser(it.user)
            (it.user ?: User(phone = params.phone)).also { user -> userState.onNext(UserState.Authorized(user)) }
        }
}

/** Opens a messenger login for the phone (POST user/clientAuthSocket); the code comes back through [SocketAuthSubject]. */
class GetAuthSocketUseCase @Inject constructor(private val api: ApiService) : UseCase<MessengerCode, GetAuthSocketUseCase.Params>() {
    class Params(val phone: String, val type: AuthType)

    /**
     * Sends the phone and wraps the answer's links in a MessengerCode.
     */
    override fun build(params: Params?): Single<MessengerCode> = api.registerSocket(params!!.phone).map { MessengerCode(it) }
}

/** Login tokens pushed by the backend's auth socket. */
@Singleton
class SocketAuthSubject @Inject constructor() : Observable<String>() {
    private val subject = PublishSubject.create<String>()


    /**
     * Each observer joins the inner PublishSubject, so it gets only the tokens pushed after it
     * subscribes.
     */
    override fun subscribeActual(observer: Observer<in String>) = subject.subscribe(observer)
}
