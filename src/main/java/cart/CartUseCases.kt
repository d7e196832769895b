package cart

import errors.asApiError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import models.Cart
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The Shared-Cart token: the stored one, else this install's id. */
fun AppCache.sharedCartToken(): String = cartToken ?: userUuid

/** Errors of the cart's background calls, shown by the activity. */
@Singleton
class LocalCartErrorSubject @Inject constructor() {
    private val subject = PublishSubject.create<Throwable>()

    fun subscribe(observer: io.reactivex.Observer<Throwable>) =
        subject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)

    fun onNext(error: Throwable) = subject.onNext(error)
}

class ObtainCartUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache
) : UseCase<Cart, ObtainCartUseCase.Params>() {
    class Params(val needUpdate: Boolean)

    override fun build(params: Params?): Single<Cart> =
        api.getCartEntity(cache.sharedCartToken(), params?.needUpdate)
}

/** Loads the cart again; a failure goes to the activity's error display. */
class CheckStopListUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val errors: LocalCartErrorSubject
) : UseCase<Unit, Unit>() {
    override fun build(params: Unit?): Single<Unit> =
        api.getCartEntity(cache.sharedCartToken(), false).map { }.doOnError { errors.onNext(it.asApiError()) }
}
