/*
 * Drives the cancel-order dialog from order data that the host hands over through setOrderInfo. On
 * first attach, if that data marks the order as already canceled, it fetches the hotline phone and
 * shows the final message with the stored price and number. cancelOrder sends the stored order id
 * and the given reason to the cancel use case and shows loading while it waits. When the call
 * returns, the dialog either closes or shows a try-again-later error. The fields carry data
 * between these calls, so setOrderInfo must run before the first attach and before cancelOrder, or
 * the defaults (id 0, price 0, not canceled) are used.
 */
package ru.obterel.android.presenter

import views.CancelOrderDialogView
import orders.CancelOrderUseCase
import android.util.Log
import usecase.UseCaseCallback
import moxy.InjectViewState
import ru.obterel.android.R
import usecases.GetHotlinePhoneUseCase
import javax.inject.Inject

@InjectViewState
class CancelOrderDialogPresenter @Inject constructor(
    private val cancelOrderUseCase: CancelOrderUseCase,
    private val getHotlinePhone: GetHotlinePhoneUseCase
) : BasePresenter<CancelOrderDialogView>() {

    private var orderId = 0
    private var finalPrice = 0f
    /**
     * When the hotline request succeeds, its result replaces the number passed to setOrderInfo.
     */
    private var departmentNumber: String = ""
    private var isOrderCanceled = false

    companion object {
        private const val TAG = "TAGGER"
    }

    private fun loadHotlinePhone() {
        val phoneCallback = object : UseCaseCallback<String> {
            override fun onSuccess(phone: String) {
                departmentNumber = phone
                viewState.showFinalMessage(finalPrice, departmentNumber)
            }

            // On failure the final message is never shown, and the error is only logged.
            override fun onError(e: Throwable) {
                Log.d(TAG, "onErrorPhone: $e")
            }

        }
        getHotlinePhone.execute(phoneCallback, null)
    }

    fun cancelOrder(reason: String) {
        viewState.setLoading(true)

        val callback = object : UseCaseCallback<Boolean> {
            override fun onSuccess(isCanceled: Boolean) {
                viewState.setLoading(false)
                // Only a true result closes the dialog; a false one is told as an error.
                if (isCanceled) {
                    Log.d(TAG, "onSuccess: order $orderId has been canceled")
                    viewState.finish()
                } else viewState.showError(R.string.try_again_later)
            }

            // Loading is hidden on both success and error, so the spinner cannot stay on after a
            // failed request.
            override fun onError(e: Throwable) {
                Log.d(TAG, "onError: $e")
                viewState.setLoading(false)
                viewState.showError(R.string.try_again_later)
            }
        }
        cancelOrderUseCase.execute(callback, CancelOrderUseCase.Params(orderId, reason, true))
    }

    fun setOrderInfo(orderId: Int, finalPrice: Float, departmentNumber: String, isOrderCanceled: Boolean) {
        this.orderId = orderId
        this.finalPrice = finalPrice
        this.departmentNumber = departmentNumber
        this.isOrderCanceled = isOrderCanceled
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // The check reads the value set by setOrderInfo, so this only works if setOrderInfo ran
        // before the view attached.
        if (isOrderCanceled) {
            loadHotlinePhone()
        }
    }
}
