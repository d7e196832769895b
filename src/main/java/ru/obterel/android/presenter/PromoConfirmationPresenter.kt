/*
 * Backs a prompt that asks the user to confirm a swap between two promo codes. setPromoCodes
 * stores both codes, with null stored as empty, and when both are given it fetches the last
 * obtained cart to find the promo line for each. The view gets onPromoChanged only if both lines
 * are found. Confirm and reject just report the stored codes back to the view.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import cart.GetLastObtainedCartUseCase
import views.PromoConfirmationView
import models.Cart
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class PromoConfirmationPresenter @Inject constructor(
        private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase
) : BasePresenter<PromoConfirmationView>() {

    private var promoCode: String = ""
    private var inactivePromoCode: String = ""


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
                        cart.promoLines.apply {
                            val lineWithoutPromo = find { it.code == inActivePromo }
                            lineWithoutPromo?.let {
                                val lineWithPromo = find { it.code == promoCode }
                                // If either promo line is missing, the view is left untouched, and
                                // the same happens when the cart request fails.
                                lineWithPromo ?: return
                                viewState.onPromoChanged(it, lineWithPromo)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                    }
                },
                null
        )
    }

    fun rejectPromo() {
        // Rejection passes the inactive code first, then the active one.
        viewState.onPromoRejected(inactivePromoCode, promoCode)
    }

    fun confirmPromo() {
        viewState.onPromoConfirmed(promoCode)
    }
}
