/*
 * Holds the checkout's presenter-to-view contract and its Moxy view state. The cart, time,
 * address, payment, bonuses, compensation, submit button and loading flags are add-to-end-single,
 * so a view recreated mid-checkout is rebuilt from their last values. Pickers, dialogs, errors,
 * the payment link and navigation are one-execution and fire only once. Tags mostly equal method
 * names, except address and payment, which are named by their slot. Each interface annotation
 * matches the strategy in its override, and any change must keep them matched.
 */
package views

import bonuses.BonusesModel
import delivery.DeliveryAddress
import model.Compensation
import model.DeliveryMethod
import model.PaymentCard
import model.UserCard
import models.Cart
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.view.dialog.PartialPaymentDialog
import stoplist.DeliveryPointItem
import java.util.Date
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The checkout: the cart's time, address, payment, bonuses and compensation, and the order's sending. */
interface CartConfirmationView : MvpView {
    /**
     * setLoading and setProgressVisible have different tags, so the last value of each flag is
     * replayed separately.
     */
    @AddToEndSingle fun setLoading(loading: Boolean)
    @AddToEndSingle fun setProgressVisible(value: Boolean)
    /**
     * Only the latest cart with its delivery type is kept for replay.
     */
    @AddToEndSingle fun onCartUpdated(cart: Cart, type: DeliveryMethod.DeliveryType?)
    @AddToEndSingle fun renderTime(cart: Cart)
    @AddToEndSingle fun showAddress(title: String, city: String, subtitle: String?, isPrivateHouse: Boolean?, isSelfOrderType: Boolean)
    @AddToEndSingle fun showAddressPlaceholder()
    @AddToEndSingle fun showPaymentState(currentPaymentType: PaymentTypeModel, cart: Cart, cards: List<UserCard>, userEmail: String)
    @AddToEndSingle fun showPaymentPlaceholder()
    /**
     * Bonuses and compensation keep their own slots, and each is replayed with its last value.
     */
    @AddToEndSingle fun renderBonuses(model: BonusesModel)
    @AddToEndSingle fun showCompensation(compensation: List<Compensation>)
    /**
     * Replayed with its type and payment model, so a recreated view restores the submit button as
     * it was last set.
     */
    @AddToEndSingle fun updateSubmitState(isEnabled: Boolean, type: DeliveryMethod.DeliveryType?, paymentTypeModel: PaymentTypeModel)
    /**
     * Errors are one-execution: a recreated view does not repeat them.
     */
    @OneExecution fun showGenericError()
    @OneExecution fun showEmailError(emptyEmail: Boolean)
    @OneExecution fun showToast()
    /**
     * One-execution: the date picker does not reopen after rotation; minDate and currentCartDate
     * are passed through unchanged.
     */
    @OneExecution fun showDatePicker(minDate: Date, currentCartDate: Date?, isDelivery: Boolean, isRestaurant: Boolean)
    /**
     * One-execution, so the confirmation screen opens once even if the view is recreated.
     */
    @OneExecution fun showAddressesConfirmation(address: DeliveryAddress)
    @OneExecution fun showClosestSelfDialog()
    /**
     * The stop-list dialog and the stop list itself are separate one-shot commands with their own
     * tags.
     */
    @OneExecution fun showStopListDialog()
    @OneExecution fun showStopList(stopList: List<DeliveryPointItem>, isCartEmpty: Boolean)
    /**
     * One-execution: the partial-payment dialog opens once.
     */
    @OneExecution fun showPartialPaymentDialog(model: PartialPaymentDialog.PartialPaymentModel)
    /**
     * One-execution: card choice is asked once for the given key and gateway.
     */
    @OneExecution fun showChooseCard(key: String, gateway: String)
    /**
     * One-execution, so a confirmation dialog is not shown twice for one order.
     */
    @OneExecution fun showConfirmDialog(message: String?, deliveryMethod: DeliveryMethod.DeliveryType?, deliveryTime: Date?, orderGuid: String?, card: PaymentCard?)
    /**
     * Opened once; qrUrl, bankInvoiceId and bankCachedPackage may be null, and the view receives
     * them as given.
     */
    @OneExecution fun openPaymentUrl(url: String, qrUrl: String?, bankInvoiceId: String?, bankCachedPackage: String?)
    /**
     * One-execution, so a recreated view does not get the invoice again.
     */
    @OneExecution fun onBankInvoiceReady(bankInvoiceId: String, url: String)
    /**
     * A nullable order number is passed on unchanged, and navigation fires once.
     */
    @OneExecution fun openOrder(orderNumber: Int?)
    @OneExecution fun openMainScreen()
}

class CartConfirmationViewState : CommandViewState<CartConfirmationView>(), CartConfirmationView {
    override fun setLoading(loading: Boolean) = command("setLoading", AddToEndSingleStrategy) { it.setLoading(loading) }
    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", AddToEndSingleStrategy) { it.setProgressVisible(value) }
    override fun onCartUpdated(cart: Cart, type: DeliveryMethod.DeliveryType?) = command("onCartUpdated", AddToEndSingleStrategy) { it.onCartUpdated(cart, type) }
    override fun renderTime(cart: Cart) = command("renderTime", AddToEndSingleStrategy) { it.renderTime(cart) }
    override fun showAddress(title: String, city: String, subtitle: String?, isPrivateHouse: Boolean?, isSelfOrderType: Boolean) =
        command("address", AddToEndSingleStrategy) { it.showAddress(title, city, subtitle, isPrivateHouse, isSelfOrderType) }
    /**
     * The address and its placeholder share the tag "address". Under Moxy's add-to-end-single,
     * which drops queued commands with the same tag, whichever came last is the only one replayed.
     */
    override fun showAddressPlaceholder() = command("address", AddToEndSingleStrategy) { it.showAddressPlaceholder() }
    /**
     * Under the tag "payment", the latest payment type, cart, saved cards and email replace
     * earlier ones.
     */
    override fun showPaymentState(currentPaymentType: PaymentTypeModel, cart: Cart, cards: List<UserCard>, userEmail: String) =
        command("payment", AddToEndSingleStrategy) { it.showPaymentState(currentPaymentType, cart, cards, userEmail) }
    override fun showPaymentPlaceholder() = command("paymentPlaceholder", AddToEndSingleStrategy) { it.showPaymentPlaceholder() }
    override fun renderBonuses(model: BonusesModel) = command("renderBonuses", AddToEndSingleStrategy) { it.renderBonuses(model) }
    override fun showCompensation(compensation: List<Compensation>) = command("showCompensation", AddToEndSingleStrategy) { it.showCompensation(compensation) }
    override fun updateSubmitState(isEnabled: Boolean, type: DeliveryMethod.DeliveryType?, paymentTypeModel: PaymentTypeModel) =
        command("updateSubmitState", AddToEndSingleStrategy) { it.updateSubmitState(isEnabled, type, paymentTypeModel) }
    override fun showGenericError() = command("showGenericError", OneExecutionStrategy) { it.showGenericError() }
    override fun showEmailError(emptyEmail: Boolean) = command("showEmailError", OneExecutionStrategy) { it.showEmailError(emptyEmail) }
    override fun showToast() = command("showToast", OneExecutionStrategy) { it.showToast() }
    override fun showDatePicker(minDate: Date, currentCartDate: Date?, isDelivery: Boolean, isRestaurant: Boolean) =
        command("showDatePicker", OneExecutionStrategy) { it.showDatePicker(minDate, currentCartDate, isDelivery, isRestaurant) }
    override fun showAddressesConfirmation(address: DeliveryAddress) = command("showAddressesConfirmation", OneExecutionStrategy) { it.showAddressesConfirmation(address) }
    override fun showClosestSelfDialog() = command("showClosestSelfDialog", OneExecutionStrategy) { it.showClosestSelfDialog() }
    override fun showStopListDialog() = command("showStopListDialog", OneExecutionStrategy) { it.showStopListDialog() }
    override fun showStopList(stopList: List<DeliveryPointItem>, isCartEmpty: Boolean) = command("showStopList", OneExecutionStrategy) { it.showStopList(stopList, isCartEmpty) }
    override fun showPartialPaymentDialog(model: PartialPaymentDialog.PartialPaymentModel) = command("showPartialPaymentDialog", OneExecutionStrategy) { it.showPartialPaymentDialog(model) }
    override fun showChooseCard(key: String, gateway: String) = command("showChooseCard", OneExecutionStrategy) { it.showChooseCard(key, gateway) }
    override fun showConfirmDialog(message: String?, deliveryMethod: DeliveryMethod.DeliveryType?, deliveryTime: Date?, orderGuid: String?, card: PaymentCard?) =
        command("showConfirmDialog", OneExecutionStrategy) { it.showConfirmDialog(message, deliveryMethod, deliveryTime, orderGuid, card) }
    override fun openPaymentUrl(url: String, qrUrl: String?, bankInvoiceId: String?, bankCachedPackage: String?) =
        command("openPaymentUrl", OneExecutionStrategy) { it.openPaymentUrl(url, qrUrl, bankInvoiceId, bankCachedPackage) }
    override fun onBankInvoiceReady(bankInvoiceId: String, url: String) = command("onBankInvoiceReady", OneExecutionStrategy) { it.onBankInvoiceReady(bankInvoiceId, url) }
    override fun openOrder(orderNumber: Int?) = command("openOrder", OneExecutionStrategy) { it.openOrder(orderNumber) }
    override fun openMainScreen() = command("openMainScreen", OneExecutionStrategy) { it.openMainScreen() }
}
