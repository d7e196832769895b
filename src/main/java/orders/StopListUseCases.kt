/*
 * Edits the shared cart on the backend and publishes the returned cart through CartSubject.
 * Stop-list removal sends one request per line, each after the one before, and keeps only the cart
 * from the final reply; ingredient approval sends a single request.
 */
package orders

import cart.CartSubject
import cart.cartOrError
import cart.sharedCartToken
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject
import models.Cart
import models.CartItem
import request.CartItemRequest
import request.IngredientApprovalBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/**
 * Takes the stop-listed lines off the cart (POST cart/product with each line's id): all of each line, or
 * down to its stop limit.
 */
class RemoveStopListItemsUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, RemoveStopListItemsUseCase.Params>() {
    class Params(val items: List<CartItem>, val isRemoveAllItems: Boolean)

    /**
     * params must not be null; an empty item list makes lastOrError fail with
     * NoSuchElementException, and nothing is published.
     */
    override fun build(params: Params?): Single<Cart> =
        Observable.fromIterable(params!!.items).concatMapSingle { item ->
            val count = if (params.isRemoveAllItems) 0 else item.stopLimit ?: item.count
            /**
             * The count is 0 with isRemoveAllItems, else the line's stopLimit, or its count if it
             * has none: a line of 5 with stopLimit 2 is set to 2.
             */
            api.addItemToCart(cache.sharedCartToken(), CartItemRequest(item.productId, count, id = item.id))
        }.lastOrError().doOnSuccess(cartSubject::onNext)
}

/** Approves a change of ingredients of the cart (POST cart/ingredientChangeApproval). */
class ApprovalIngredientChangeUseCase @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : UseCase<Cart, Int>() {
    override fun build(params: Int?): Single<Cart> =
        api.setIngredientChangeApproval(cache.sharedCartToken(), IngredientApprovalBody(params!!)).cartOrError(cartSubject)
}
