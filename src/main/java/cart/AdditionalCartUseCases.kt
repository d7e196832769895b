/*
 * Sets the counts of the cart's additions through the backend and publishes the returned cart on
 * CartSubject, so screens that follow it update.
 */
package cart

import io.reactivex.Single
import javax.inject.Inject
import models.Cart
import request.AdditionalItemsBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** Sets the counts of the cart's additions, item id to count (POST cart/additionalProducts). */
class SetAdditionalItemsUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, Map<Int, Int>>() {
    /**
     * A map of {12 to 2} goes as one Item(12, 2), and an empty map sends an empty list; params!!
     * throws on a null map.
     */
    override fun build(params: Map<Int, Int>?): Single<Cart> =
        api.addAdditionalItemsMultiple(cache.sharedCartToken(), AdditionalItemsBody(params!!.map { AdditionalItemsBody.Item(it.key, it.value) }))
            .doOnSuccess(cartSubject::onNext)
}

/** Injected into the additions presenter, which never calls it. */
class UpdateCartAdditionalUseCase @Inject constructor()
