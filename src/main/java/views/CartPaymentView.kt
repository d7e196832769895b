/*
 * Declares the cart's payment-type step, with Moxy strategy annotations on the interface and a
 * hand-written view state. The view state passes the same strategy explicitly, through mvp
 * aliases, into each command.
 */
package views

import model.DeliveryMethod
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import ru.obterel.android.model.PaymentTypeExtendedModel
import ru.obterel.android.model.PaymentTypeModel
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/**
 * Each annotation must agree with the strategy the view state passes for the same method. Neither
 * one is derived from the other, so changing one means changing both.
 */
interface CartPaymentView : MvpView {
    @AddToEndSingle
    fun setProgressVisible(value: Boolean)

    @AddToEndSingle
    fun showPaymentTypes(paymentItems: List<PaymentTypeExtendedModel>, indexUpdate: List<Int>)

    @OneExecution
    fun onPaymentTypeChosen(paymentType: PaymentTypeModel?, deliveryType: DeliveryMethod.DeliveryType?)
}

class CartPaymentViewState : CommandViewState<CartPaymentView>(), CartPaymentView {
    override fun setProgressVisible(value: Boolean) =
        command("setProgressVisible", AddToEndSingleStrategy) { it.setProgressVisible(value) }
    override fun showPaymentTypes(paymentItems: List<PaymentTypeExtendedModel>, indexUpdate: List<Int>) =
        command("showPaymentTypes", AddToEndSingleStrategy) { it.showPaymentTypes(paymentItems, indexUpdate) }
    override fun onPaymentTypeChosen(paymentType: PaymentTypeModel?, deliveryType: DeliveryMethod.DeliveryType?) =
        command("onPaymentTypeChosen", OneExecutionStrategy) { it.onPaymentTypeChosen(paymentType, deliveryType) }
}
