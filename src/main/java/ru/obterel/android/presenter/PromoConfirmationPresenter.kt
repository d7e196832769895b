package ru.obterel.android.presenter

import callback.UseCaseCallback
import cart.GetLastObtainedCartUseCase
import contract.PromoConfirmationView
import entity.Cart
import moxy.InjectViewState

@InjectViewState
class PromoConfirmationPresenter(
        private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase
) : BasePresenter<PromoConfirmationView>() {

    private var promoCode: String = ""
    private var inactivePromoCode: String = ""


    /**
     * Null codes are stored as empty strings, but the cart is queried only when both codes are
     * non-null.
     */
    fun setPromoCodes(promoCode: String?, inActivePromo: String?) {
        this.inactivePromoCode = inActivePromo ?: ""
        this.promoCode = promoCode ?: ""
        promoCode?.apply {
            inActivePromo?.apply {
                showPromoItems(promoCode, inActivePromo)
            }
        }
    }

    private fun showPromoItems(promoCode: String, inActivePromo: String) {
        getLastObtainedCartUseCase.execute(
                object : UseCaseCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        cart.lines.apply {
                            // Both the line carrying the inactive code and the line carrying the
                            // active code must exist in the last obtained cart. If either is
                            // missing, nothing is shown.
                            val lineWithoutPromo = find { it.promoCode == inActivePromo }
                            lineWithoutPromo?.let {
                                val lineWithPromo = find { it.promoCode == promoCode }
                                lineWithPromo ?: return
                                viewState.showPromoItems(it, lineWithPromo)
                            }
                        }
                    }

                    // A failure leaves the view unchanged.
                    override fun onError(e: Throwable) {
                    }
                },
                null
        )
    }

    fun showPromoState() {
        viewState.showPromoState(inactivePromoCode, promoCode)
    }

    fun showPromoCode() {
        viewState.showPromoCode(promoCode)
    }
}
