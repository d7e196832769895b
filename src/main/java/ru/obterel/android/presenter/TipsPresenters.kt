/*
 * Two presenters for tipping a courier: one takes the amount and the payment way and sends the
 * tip, the other shows the receipt. TipsPresenter needs setup() before attach; it then lists the
 * order's payment ways and preselects the first that is not Google Pay. With Google Pay, pay()
 * runs twice: first without a token, to have the view run the Google Pay request, then again with
 * the token. A successful send either opens a payment page or goes straight to the receipt, which
 * TipsReceiptPresenter loads by order id.
 */
package ru.obterel.android.presenter

import entity.PaymentMethod
import javax.inject.Inject
import moxy.InjectViewState
import request.TipsRequest
import ru.obterel.android.model.PaymentTypeModel
import tips.GetTipsReceiptUseCase
import tips.SendTipsUseCase
import tips.TipsReceipt
import tips.TipsResult
import usecase.UseCaseCallback
import util.GooglePayRequests
import views.TipsReceiptView
import views.TipsView

/** A tip for the courier of an order: the amount typed, a way to pay it the order offers, then POST orders/tips. */
@InjectViewState
class TipsPresenter @Inject constructor(private val sendTipsUseCase: SendTipsUseCase) : BasePresenter<TipsView>() {
    /**
     * Int.MIN_VALUE until setup() gives the real order.
     */
    private var orderId = Int.MIN_VALUE
    private var types: List<PaymentMethod> = emptyList()
    private var currentType: PaymentMethod? = null
    /**
     * The same Int goes into both the Google Pay request and the tip request.
     */
    private var amount = 0

    fun setup(orderId: Int, types: List<PaymentTypeModel>?) {
        this.orderId = orderId
        this.types = types.orEmpty().map { PaymentMethod(it.code, it.name) }
        // Google Pay is never the default choice. With only Google Pay, or with no types, nothing
        // is selected and pay() does nothing until a type is picked.
        currentType = this.types.firstOrNull { it.type != PaymentMethod.Type.GPAY }
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showPaymentTypes(types.toMutableList(), currentType)
    }

    fun setGooglePayReady(isReady: Boolean) {
        viewState.showPaymentTypes(types.toMutableList(), currentType)
    }

    /** [type] is the chosen way's [PaymentMethod.Type] name. */
    fun selectPaymentType(type: String) {
        // A name that matches no type keeps the previous choice.
        currentType = types.firstOrNull { it.type.toString() == type } ?: currentType
    }

    fun setAmount(amount: Int) {
        this.amount = amount
    }

    /** Google Pay first asks for its token; the tip is then sent with it (or with the card's cryptogram). */
    fun pay(googlePayToken: String?, cardCryptogram: String?) {
        val type = currentType ?: return
        if (type.type == PaymentMethod.Type.GPAY && googlePayToken == null) {
            // If the request cannot be built (null), the view is asked for nothing and no tip is
            // sent.
            GooglePayRequests.paymentDataRequest(amount)?.let { viewState.requestGooglePay(it.toString()) }
            return
        }
        viewState.showProgress(true)
        sendTipsUseCase.execute(object : UseCaseCallback<TipsResult> {
            override fun onSuccess(result: TipsResult) {
                viewState.showProgress(false)
                val url = result.url
                // When a url comes back, payment goes on in that page and onPaymentCompleted opens
                // the receipt afterwards; without a url the receipt opens at once.
                if (url != null) viewState.openPaymentPage(url) else viewState.openReceipt(orderId)
            }

            override fun onError(error: Throwable) {
                viewState.showProgress(false)
                // The error's message, which may be null, is passed to the view.
                viewState.showError(error.message)
            }
        }, TipsRequest(orderId, amount, type.code, googlePayToken, cardCryptogram))
    }

    fun onPaymentCompleted() = viewState.openReceipt(orderId)
}

/** The receipt of the order's paid tip (GET orders/getTipsCheck); a placeholder while there is none. */
@InjectViewState
class TipsReceiptPresenter @Inject constructor(private val getTipsReceiptUseCase: GetTipsReceiptUseCase) :
    BasePresenter<TipsReceiptView>() {
    /**
     * Int.MIN_VALUE until setOrderId is called, which must happen before attach, when the request
     * is sent.
     */
    private var orderId = Int.MIN_VALUE

    fun setOrderId(orderId: Int) {
        this.orderId = orderId
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showProgress(true)
        getTipsReceiptUseCase.execute(object : UseCaseCallback<TipsReceipt> {
            override fun onSuccess(result: TipsReceipt) {
                viewState.showProgress(false)
                // A receipt without a url shows the placeholder, just as a failed load does.
                result.url?.let(viewState::showReceipt) ?: viewState.showPlaceholder()
            }

            override fun onError(error: Throwable) {
                viewState.showProgress(false)
                viewState.showPlaceholder()
            }
        }, orderId)
    }
}
