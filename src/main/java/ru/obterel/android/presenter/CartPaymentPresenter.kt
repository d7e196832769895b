/*
 * Loads the last obtained cart, turns its payment types into rows marked as selected and
 * available, and sends the chosen type to the server. The cart is kept in a field so that
 * setGooglePayAvailable can rebuild the rows when the readiness answer arrives. If the answer
 * comes before the cart, only the flag is stored, and the load applies it. setType ignores rows
 * that are unavailable. On success it reports the chosen type together with the cart's delivery
 * type.
 */
package ru.obterel.android.presenter

import cart.GetLastObtainedCartUseCase
import cart.SetPaymentTypeUseCase
import entity.PaymentMethod
import javax.inject.Inject
import models.Cart
import moxy.InjectViewState
import ru.obterel.android.model.PaymentTypeExtendedModel
import usecase.UseCaseCallback
import views.CartPaymentView

/** The cart's payment types; Google Pay can be picked only once the client says it is ready. */
@InjectViewState
class CartPaymentPresenter @Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val setPaymentTypeUseCase: SetPaymentTypeUseCase
) : BasePresenter<CartPaymentView>() {

    private var cart: Cart? = null
    /**
     * Starts false, so every Google Pay row is unavailable until setGooglePayAvailable(true).
     */
    private var isGooglePayAvailable = false

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.setProgressVisible(true)
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                cart = result
                viewState.setProgressVisible(false)
                viewState.showPaymentTypes(items(result), emptyList())
            }

            override fun onError(error: Throwable) {
                viewState.setProgressVisible(false)
                viewState.showPaymentTypes(emptyList(), emptyList())
            }
        }, null)
    }

    private fun isGooglePay(item: PaymentTypeExtendedModel) = PaymentMethod.Type.fromCode(item.type.code) == PaymentMethod.Type.GPAY

    /**
     * A row is selected when its code equals the cart's paymentType, and it is unavailable only
     * when it is Google Pay while isGooglePayAvailable is false.
     */
    private fun items(cart: Cart) = cart.paymentTypes.map {
        PaymentTypeExtendedModel(it, it.code == cart.paymentType, true).let { item ->
            item.copy(isAvailable = !isGooglePay(item) || isGooglePayAvailable)
        }
    }

    /** Refreshes the Google Pay rows once the readiness check answers. */
    fun setGooglePayAvailable(value: Boolean) {
        isGooglePayAvailable = value
        // Before the cart has loaded there is nothing to redraw; the flag is kept, and items()
        // applies it when the load succeeds.
        val items = items(cart ?: return)
        // The second argument holds the indexes of the Google Pay rows, e.g. types [card, gpay,
        // cash] give [1]; the first load passes an empty list instead.
        viewState.showPaymentTypes(items, items.indices.filter { isGooglePay(items[it]) })
    }

    fun setType(item: PaymentTypeExtendedModel) {
        // Tapping an unavailable row has no effect: no progress is shown and no request is sent.
        if (!item.isAvailable) return
        viewState.setProgressVisible(true)
        setPaymentTypeUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                cart = result
                viewState.setProgressVisible(false)
                viewState.onPaymentTypeChosen(item.type, result.deliveryMethod?.type)
            }

            // On failure the progress hides, and the stored cart and the rows shown stay as they
            // were.
            override fun onError(error: Throwable) {
                viewState.setProgressVisible(false)
            }
        }, item.type.code)
    }
}
