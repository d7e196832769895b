/*
 * The cart reaches the screen through CartSubject. loadCart pushes into it, and the subscription
 * made on first attach renders each value and stores it in cart. The user, fetched once when a
 * token exists, feeds only the bonus and saved-card parts of that render. checkout runs its checks
 * in a fixed order and stops at the first failure. The card, payment token and confirmation flag
 * it sends are kept between calls, so onCardChosen, payWithToken and the confirm dialog each
 * re-enter checkout with more filled in.
 */
package ru.obterel.android.presenter

import bonuses.BonusesModel
import cart.CartSubject
import cart.CreateOrderUseCase
import cart.GetLastObtainedCartUseCase
import cart.PayByBonusUseCase
import cart.SetCartTimeUseCase
import datepicker.DeliveryDatePickerDialog
import entity.CreateOrderResult
import entity.PaymentMethod
import java.util.Date
import javax.inject.Inject
import model.DeliveryMethod.DeliveryType
import model.PaymentCard
import model.User
import models.Cart
import moxy.InjectViewState
import request.CreateOrderBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.view.dialog.PartialPaymentDialog
import usecase.UseCaseCallback
import user.GetUserUseCase
import views.CartConfirmationView

/**
 * The checkout: shows the cart's time, address, payment type, bonuses and compensation as the backend
 * holds them, checks what an order needs, and sends the cart (cart/send) to make the order.
 */
@InjectViewState
class CartConfirmationPresenter @Inject constructor(
    private val appCache: AppCache,
    private val cartSubject: CartSubject,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val getUserUseCase: GetUserUseCase,
    private val setCartTimeUseCase: SetCartTimeUseCase,
    private val payByBonusUseCase: PayByBonusUseCase,
    private val createOrderUseCase: CreateOrderUseCase
) : BasePresenter<CartConfirmationView>() {

    private var cart: Cart? = null
    private var user: User? = null
    /**
     * Starts from the cached e-mail and follows onEmailChanged; it is sent only for non-cash
     * payments.
     */
    private var email: String = appCache.cartEmail.orEmpty()
    /**
     * Null until onCardChosen is called; once it is set, checkout no longer asks for a card.
     */
    private var card: PaymentCard? = null
    private var paymentToken: String? = null
    /**
     * Set when the backend asks to confirm its time; every send after that carries true.
     */
    private var isConfirmed = false
    /**
     * Lets the closest-pickup offer appear at most once per presenter.
     */
    private var isClosestSelfOffered = false
    /**
     * The id of the last created order, used by onPaymentSuccess.
     */
    private var orderId: Int? = null

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.setLoading(true)
        // Subscribed before loadCart so the cart it pushes is rendered; rendering runs on the main
        // thread.
        compositeDisposable.add(cartSubject.observe().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe { render(it) })
        // Without a token no user is fetched, and the bonuses render as off.
        if (appCache.getToken() != null) {
            getUserUseCase.execute(object : UseCaseCallback<User> {
                override fun onSuccess(result: User) {
                    user = result
                    // Re-renders a cart already shown so the bonuses and cards appear. If the cart
                    // has not arrived yet, its own render reads user.
                    cart?.let { render(it) }
                }

                // A failed user fetch leaves user null, the same as being signed out.
                override fun onError(error: Throwable) {}
            }, null)
        }
        loadCart()
    }

    private fun loadCart() {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            // Goes through the subject rather than render, so every observer of the cart gets it.
            override fun onSuccess(result: Cart) = cartSubject.onNext(result)

            override fun onError(error: Throwable) {
                viewState.setLoading(false)
                viewState.showGenericError()
            }
        }, null)
    }

    /**
     * The cart's chosen type among the types it offers, or an empty model when none matches.
     */
    private fun paymentType(cart: Cart): PaymentTypeModel =
        cart.paymentTypes.firstOrNull { it.code == cart.paymentType } ?: PaymentTypeModel()

    private fun isCash(cart: Cart) = PaymentMethod.Type.fromCode(cart.paymentType) == PaymentMethod.Type.CASH

    /** The user's bonus points, when signed in with a bonus card. */
    private fun balance(): Int = user?.cardInfo?.points?.toIntOrNull() ?: 0

    /** The most points the order takes: its share of the order, within the balance. */
    private fun maximum(cart: Cart): Int = minOf(balance(), (cart.total + cart.paidByBonus) * cart.maxBonusPercent / 100)

    private fun render(cart: Cart) {
        this.cart = cart
        val type = cart.deliveryType
        viewState.setLoading(false)
        viewState.onCartUpdated(cart, type)
        viewState.renderTime(cart)
        val address = cart.deliveryAddress
        // Delivery with no street shows the placeholder even when an address exists. Any other
        // case shows the address when there is one.
        if (type == DeliveryType.DELIVERY && address?.street.isNullOrEmpty()) {
            viewState.showAddressPlaceholder()
        } else if (address != null) {
            // Entrance and comment, each only when non-empty, joined by a comma: entrance 2 with
            // an empty comment gives 2.
            val subtitle = listOfNotNull(address.entrance?.takeIf { it.isNotEmpty() }, address.comment?.takeIf { it.isNotEmpty() }).joinToString(", ")
            viewState.showAddress(address.shortText(), address.city.orEmpty(), subtitle, address.isPrivateHouse, type != DeliveryType.DELIVERY)
        }
        val paymentType = paymentType(cart)
        viewState.showPaymentState(paymentType, cart, user?.cards.orEmpty(), email)
        // Without cardInfo the bonuses render disabled with a balance of 0; available and maximum
        // both take the same cap.
        viewState.renderBonuses(
            BonusesModel(
                isEnabled = user?.cardInfo != null, isRegistered = user?.bonusCard != null, amount = user?.cardInfo?.points,
                balance = balance(), available = maximum(cart), chosen = cart.paidByBonus, maximum = maximum(cart),
                isPartialPaymentAllowed = true, forecast = cart.bonusesGained
            )
        )
        viewState.showCompensation(cart.compensations())
        // Submit depends on a non-empty cart, the delivery type and the payment type.
        viewState.updateSubmitState(cart.items.isNotEmpty(), type, paymentType)
        // Offered once, and only for delivery when the backend names a closest pickup point.
        if (type == DeliveryType.DELIVERY && cart.closestSelf != null && !isClosestSelfOffered) {
            isClosestSelfOffered = true
            viewState.showClosestSelfDialog()
        }
    }

    fun onTimeSelectionClick() {
        val cart = cart ?: return
        // With no minimum date, the picker is not shown.
        val minDate = cart.minDate ?: return
        viewState.showDatePicker(minDate, cart.deliveryDate, cart.deliveryType == DeliveryType.DELIVERY, cart.deliveryType == DeliveryType.SELF)
    }

    /** The picked date goes to the cart. */
    fun bindDialog(dialog: DeliveryDatePickerDialog) {
        dialog.setOnDateSelected { date -> setTime(date) }
    }

    private fun setTime(date: Date) {
        viewState.setProgressVisible(true)
        // cartCallback handles the result; on success it only hides the progress.
        setCartTimeUseCase.execute(cartCallback(), date)
    }

    fun onAddressSelectionClick() {
        val cart = cart ?: return
        if (cart.deliveryType == DeliveryType.DELIVERY) cart.deliveryAddress?.let { viewState.showAddressesConfirmation(it) }
    }

    /** A null type: the choice was cancelled. The chosen one is already the cart's. */
    fun onPaymentTypeChosen(paymentType: PaymentTypeModel?) {
        // A chosen type makes the cart reload, so render shows the backend's version.
        if (paymentType != null) loadCart()
    }

    fun onCardChosen(card: PaymentCard) {
        this.card = card
        // The chosen card lets checkout pass its card step and send the order.
        checkout()
    }

    fun payWithToken(token: String) {
        paymentToken = token
        // The token is stored and sent with every later order request.
        checkout()
    }

    /**
     * Applies the most the order takes. With total 900, 100 points already applied, 30% allowed
     * and a balance of 250, the share is (900+100)*30/100 = 300, capped to 250. The division
     * truncates, so 999*30/100 gives 299. Without a cart, 0 is applied.
     */
    fun onBonusesEnabled() = payByBonus(cart?.let(::maximum) ?: 0)

    /**
     * Zero points turns the bonus payment off.
     */
    fun onBonusesDisabled() = payByBonus(0)

    fun onBonusesChosen(count: Int) = payByBonus(count)

    fun onPartialPaymentClick() {
        val cart = cart ?: return
        // The dialog gets the price as total plus the points already applied, the same base that
        // maximum uses.
        viewState.showPartialPaymentDialog(
            PartialPaymentDialog.PartialPaymentModel(
                chosenBonuses = cart.paidByBonus,
                orderPrice = (cart.total + cart.paidByBonus).toFloat(),
                maxPaymentPercent = cart.maxBonusPercent,
                userBonuses = balance(),
                maxBonusPoints = maximum(cart)
            )
        )
    }

    private fun payByBonus(count: Int) {
        viewState.setProgressVisible(true)
        payByBonusUseCase.execute(cartCallback(), count)
    }

    private fun cartCallback() = object : UseCaseCallback<Cart> {
        override fun onSuccess(result: Cart) {
            viewState.setProgressVisible(false)
        }

        override fun onError(error: Throwable) {
            viewState.setProgressVisible(false)
            viewState.showGenericError()
            // Re-renders the last cart so that controls the user changed fall back to what the
            // cart holds.
            cart?.let { render(it) }
        }
    }

    fun onEmailChanged(value: String) {
        email = value
        appCache.setCartEmail(value)
    }

    fun setCompensation(id: Int) {}

    /** Paid online: the order is shown. */
    fun onPaymentSuccess(type: String) {
        viewState.openOrder(orderId)
    }

    /**
     * Refuses an order without an address to deliver to, a payment type, or the e-mail a receipt of a
     * non-cash payment goes to; a cart the kitchen cannot make as it is goes to the stop list first, and a
     * card payment asks for the card.
     */
    fun checkout() {
        // Without a cart nothing happens. Otherwise the checks stop at the first failure in this
        // order: address, payment type, e-mail, stop list, card.
        val cart = cart ?: return
        val isDelivery = cart.deliveryType == DeliveryType.DELIVERY
        if (isDelivery && cart.deliveryAddress?.street.isNullOrEmpty()) {
            viewState.showAddressPlaceholder()
            return
        }
        // A payment type the cart no longer offers counts as none.
        if (cart.paymentType == null || cart.paymentTypes.none { it.code == cart.paymentType }) {
            viewState.showPaymentPlaceholder()
            return
        }
        // Cash needs no e-mail. The flag tells an empty field apart from a malformed one.
        if (!isCash(cart) && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            viewState.showEmailError(email.isBlank())
            return
        }
        // A line over its stop limit or an ingredient that is not approved blocks the order; for
        // example, count 3 with stopLimit 2 does.
        if (cart.items.any { it.stopLimit != null && it.count > it.stopLimit } || cart.ingredients.any { !it.isApproved }) {
            viewState.showStopListDialog()
            return
        }
        val type = paymentType(cart)
        // Only an online type with a public key needs a card. Without a key, the order is sent
        // directly.
        if (PaymentMethod.Type.fromCode(type.code) == PaymentMethod.Type.ONLINE && type.publicKey != null && card == null) {
            // The card is asked for first; its dialog's result sends the order (onCardChosen).
            viewState.showChooseCard(type.publicKey, type.gateway.orEmpty())
            return
        }
        // Change is asked for only on cash delivery; otherwise it is 0.
        val change = if (isCash(cart) && isDelivery) appCache.getCartPayChange() else 0
        viewState.setProgressVisible(true)
        // The body sends the e-mail only for non-cash payments, along with change, the
        // confirmation flag, the chosen card and any token.
        createOrderUseCase.execute(object : UseCaseCallback<CreateOrderResult> {
            override fun onSuccess(result: CreateOrderResult) {
                viewState.setProgressVisible(false)
                // A message means no order has been made yet; the dialog shows the backend's date
                // and order guid.
                if (result.message != null) {
                    // The backend asks to agree to its time first; agreeing sends the cart again.
                    isConfirmed = true
                    viewState.showConfirmDialog(result.message, cart.deliveryType, result.deliveryDate, result.orderGuid, card)
                    return
                }
                // Kept for onPaymentSuccess, which opens the order after an online payment.
                orderId = result.orderId
                val url = result.paymentUrl
                // With no payment URL there is nothing to pay online, so the order opens. A bank
                // invoice id goes to the invoice view. Otherwise the payment page opens with its
                // QR link.
                when {
                    url == null -> viewState.openOrder(result.orderId)
                    result.bankInvoiceId != null -> viewState.onBankInvoiceReady(result.bankInvoiceId, url)
                    else -> viewState.openPaymentUrl(url, result.qrUrl, null, null)
                }
                // Reloads the cart through the subject once the order is made, whatever the
                // payment path.
                loadCart()
            }

            override fun onError(error: Throwable) {
                viewState.setProgressVisible(false)
                viewState.showGenericError()
            }
        }, CreateOrderBody(email.takeUnless { isCash(cart) }, change, isConfirmed, card, paymentToken))
    }
}
