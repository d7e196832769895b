/*
 * Decides which cart items the user must confirm or remove, based on the last obtained cart. When
 * items were passed through setArgs, only those also found in the cart are shown for approval.
 * Otherwise it first collects items whose count exceeds their stop limit. If there are none, it
 * collects the items that use the first unapproved ingredient found in any item. stopItems is
 * shared state: removeStopListItems sends whatever the cart load put there, so it must run after
 * that load.
 */
package ru.obterel.android.presenter

import orders.ApprovalIngredientChangeUseCase
import cart.GetLastObtainedCartUseCase
import orders.RemoveStopListItemsUseCase
import views.StopListView
import models.Cart
import models.CartItem
import errors.ServiceException
import usecase.UseCaseCallback
import logging.ErrorLogger
import stoplist.DeliveryPointItem
import moxy.InjectViewState

@InjectViewState
class StopListPresenter @javax.inject.Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val removeStopListItemsUseCase: RemoveStopListItemsUseCase,
    private val approvalIngredientChangeUseCase: ApprovalIngredientChangeUseCase
) : BasePresenter<StopListView>() {

    /**
     * Filled only by the cart load and sent by removeStopListItems. It stays empty in the
     * argsItems approval branch.
     */
    private val stopItems = mutableListOf<CartItem>()
    private var argsItems: List<DeliveryPointItem>? = null
    /**
     * These are read only in the argsItems branch, and setArgs assigns them together with
     * argsItems, so they are set whenever that branch runs.
     */
    private lateinit var title: String
    private lateinit var confirmText: String
    private lateinit var cancelText: String

    fun setArgs(
        title: String,
        items: List<DeliveryPointItem>,
        confirmText: String,
        cancelText: String
    ) {
        this.title = title
        this.argsItems = items
        this.confirmText = confirmText
        this.cancelText = cancelText
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getLastObtainedCartUseCase.execute(
            object : UseCaseCallback<Cart> {
                override fun onSuccess(cart: Cart) {
                    // The local copy lets the mutable property be smart-cast to non-null.
                    val argsItems = argsItems
                    if (argsItems != null) {
                        val result = mutableListOf<CartItem>()
                        // Keeps the order of argsItems and takes the first cart item with a
                        // matching productId. Ids missing from the cart are skipped, so the list
                        // shown may be empty.
                        for (argItem in argsItems) {
                            val cartItem = cart.items.firstOrNull { it -> argItem.id == it.productId }
                            if (cartItem != null) {
                                result.add(cartItem)
                            }
                        }
                        viewState.showApproval(
                            result,
                            title,
                            confirmText,
                            cancelText
                        )
                        return
                    }

                    for (cartItem in cart.items) {
                        val stopLimit = cartItem.stopLimit
                        // Items with no stopLimit never count. For example, count 5 with limit 3
                        // is added, but count 3 with limit 3 is not.
                        if (stopLimit != null && cartItem.count > stopLimit) {
                            stopItems.add(cartItem)
                        }
                    }

                    if (stopItems.size > 0) {
                        viewState.showStopItems(stopItems)
                        return
                    }

                    // Approved ingredients are skipped. The loop stops at the first ingredient
                    // used by at least one item, so each item is added at most once. If no
                    // ingredient matches, the view gets no call.
                    for (ingredient in cart.ingredients) {
                        if (ingredient.isApproved) continue
                        for (cartItem in cart.items) {
                            if (cartItem.ingredientIds.contains(ingredient.ingredientId)) {
                                stopItems.add(cartItem)
                            }
                        }

                        if (stopItems.size > 0) {
                            viewState.showMessage(
                                stopItems,
                                ingredient
                            )
                            break
                        }
                    }
                }

                // Load failures are logged and shown as the default error.
                override fun onError(e: Throwable) {
                    viewState.setProgressVisible(false)
                    ErrorLogger.logError(e)
                    viewState.showDefaultError()
                }

            },
            null
        )
    }

    /**
     * shouldNavigate is passed back unchanged through closeWithResult on success. isRemoveAllItems
     * goes to the use case together with stopItems.
     */
    fun removeStopListItems(
        shouldNavigate: Boolean,
        isRemoveAllItems: Boolean
    ) {
        viewState.setProgressVisible(true)
        removeStopListItemsUseCase.execute(
            object : UseCaseCallback<Cart> {
                override fun onSuccess(cart: Cart) {
                    viewState.setProgressVisible(false)
                    viewState.closeWithResult(shouldNavigate)
                }

                override fun onError(e: Throwable) {
                    viewState.setProgressVisible(false)
                    ErrorLogger.logError(e)
                    viewState.showDefaultError()
                }

            },
            RemoveStopListItemsUseCase.Params(stopItems, isRemoveAllItems)
        )
    }

    /**
     * The id is passed unchanged to the use case. A ServiceException is shown through showError,
     * and any other failure shows the default error.
     */
    fun approveIngredientChange(id: Int) {
        viewState.setProgressVisible(true)
        approvalIngredientChangeUseCase.execute(
            object : UseCaseCallback<Cart> {
                override fun onSuccess(cart: Cart) {
                    viewState.setProgressVisible(false)
                    viewState.closeWithResult(false)
                }

                override fun onError(e: Throwable) {
                    viewState.setProgressVisible(false)
                    if (e is ServiceException) {
                        viewState.showError(e)
                        return
                    }
                    viewState.showDefaultError()
                }

            },
            id
        )
    }
}
