/*
 * Renders the checkout confirmation screen as a Moxy view: the presenter pushes cart totals, time,
 * address, payment and bonus state through the CartConfirmationView callbacks, and the fragment
 * writes them into the bound views. Input flows the other way: click listeners and child-dialog
 * fragment results call presenter methods such as checkout, onPaymentTypeChosen, onCardChosen or
 * onBonusesChosen. Payment screens report back through onActivityResult, which forwards success or
 * a token payment, or shows an error. The fragment's own state is small: hasStopListLock can hold
 * the progress overlay up, and hintBalloon keeps the latest bonus hint built by renderBonuses.
 * Listeners are bound in onViewCreated because they need the view binding and viewLifecycleOwner.
 */
package ru.obterel.android.view.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import bank.BankInvoiceLauncher
import base.BaseScreenFragment
import base.viewBinding
import bonuses.BonusesModel
import colors.ColorStateLists
import com.skydoves.balloon.Balloon
import ru.obterel.android.databinding.FragmentCartConfirmationBinding
import datepicker.DeliveryDatePickerDialog
import di.CheckoutComponent
import stoplist.DeliveryPointItem
import model.PaymentCard
import ru.obterel.android.model.PaymentTypeModel
import dev.chrisbanes.insetter.applyInsetter
import models.Cart
import model.Compensation
import delivery.DeliveryAddress
import model.DeliveryMethod
import entity.PaymentMethod
import model.User
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import payment.SavedPaymentType
import ru.obterel.android.MainActivity
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.CartConfirmationPresenter
import ru.obterel.android.view.activity.PaymentActivity
import ru.obterel.android.view.component.design_system.GoulashButton
import ru.obterel.android.view.dialog.AddressesConfirmationDialog
import ru.obterel.android.view.dialog.CompensationDialog
import ru.obterel.android.view.dialog.DeliveryClosestSelfDialog
import ru.obterel.android.view.dialog.PartialPaymentDialog
import ru.obterel.android.view.dialog.SbpPaymentDialog
import ru.obterel.android.view.dialog.StopListDialog
import ru.obterel.android.view.dialog.StopListNewDialog
import tooltip.showBalloon
import messages.MessageHelper
import ui.makeGone
import ui.makeVisible
import util.BalloonHelper
import util.CartHelper
import formatting.DateFormatter
import util.PaymentTokenConverter
import util.PriceFormatter
import views.CartConfirmationView
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * Both injected Router fields are used: router is the base class's handle, used here only to leave
 * the screen from the toolbar, while appRouter drives navigation to the main screen in
 * openMainScreen and openOrder.
 */
class CartConfirmationFragment: BaseScreenFragment(), CartConfirmationView {

    @Inject
    lateinit var appRouter: Router
    @Inject
    lateinit var cartHelper: CartHelper
    @Inject
    override lateinit var router: Router

    // Подсказка по списанию бонусов
    private var hintBalloon: Balloon? = null

    override fun getLayoutRes(): Int? = R.layout.fragment_cart_confirmation

    // Пока флаг установлен, прогресс не скрывается
    private var hasStopListLock = false

    @Inject
    @InjectPresenter
    lateinit var presenter: CartConfirmationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so every lateinit field, including the presenter
        // that providePresenter hands out, is assigned before any base-class setup runs; reading a
        // lateinit field earlier would throw.
        getComponent(CheckoutComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    @ProvidePresenter
    fun providePresenter(): CartConfirmationPresenter {
        // Returns the Dagger-injected instance, so Moxy uses the presenter built by
        // CheckoutComponent instead of creating its own.
        return presenter
    }

    /**
     * The binding is created from the inflated fragment_cart_confirmation layout, so it is only
     * usable between onViewCreated and the destruction of the view.
     */
    private val binding by viewBinding(FragmentCartConfirmationBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps need a live view: click listeners go through the binding, and the result
        // listeners are tied to viewLifecycleOwner, so they are removed with the view and
        // registered again when it is recreated.
        bindClickListeners()
        registerResultListeners()
    }

    private fun bindClickListeners() {
        binding.toolbar.setOnClickListener {
            router.exit()
        }

        // The title and the subtitle of each selection row call the same handler, so the whole row
        // works as a single tap target.
        binding.timeSelectionTitle.setOnClickListener {
            presenter.onTimeSelectionClick()
        }

        binding.timeSelectionSubtitle.setOnClickListener {
            presenter.onTimeSelectionClick()
        }

        binding.paymentSelectionTitle.setOnClickListener {
            showPaymentDialog()
        }

        binding.paymentSelectionSubtitle.setOnClickListener {
            showPaymentDialog()
        }

        binding.addressSelectionTitle.setOnClickListener {
            presenter.onAddressSelectionClick()
        }

        binding.addressSelectionSubtitle.setOnClickListener {
            presenter.onAddressSelectionClick()
        }

        binding.submitButton.setOnClickListener {
            presenter.checkout()
        }

        binding.compensationText.setOnClickListener {
            CompensationDialog().apply { this.isCancelable = true }
                .show(childFragmentManager, "")
        }

        // A switch toggles its checked state before its click listener runs, so isChecked already
        // holds the new value: checked means the user just turned bonuses on.
        binding.bonusesLayout.bonusesSwitch.setOnClickListener {
            if (binding.bonusesLayout.bonusesSwitch.isChecked) {
                presenter.onBonusesEnabled()
            } else {
                presenter.onBonusesDisabled()
            }
        }
        binding.bonusesLayout.partialPayment.setOnClickListener {
            presenter.onPartialPaymentClick()
        }

        // The lazy payment balloon is built on the first tap of the payment hint.
        binding.paymentHint.setOnClickListener { view ->
            view.showBalloon(balloon)
        }

        // hintBalloon stays null until renderBonuses has shown the bonus block, so a tap before
        // then does nothing.
        binding.bonusesLayout.bonusesInfo.setOnClickListener { view ->
            hintBalloon?.let { view.showBalloon(it) }
        }
    }

    private fun registerResultListeners() {
        // Each listener fires only when a child dialog posts a result on childFragmentManager
        // under the same request key; the bundle keys read inside must also match what that dialog
        // puts in.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.CHOOSE_PAYMENT_TYPE_DIALOG",
            viewLifecycleOwner
        ) { _, bundle: Bundle ->
            println("setFragmentResultListener ChooseCardFragment")

            val paymentTypeModel =
                bundle.getParcelable<PaymentTypeModel>("pro.arora.mobile.sushishef.PAYMENT_TYPE")
            // getParcelable returns null when the key is absent, and that null reaches the
            // presenter unchanged.
            presenter.onPaymentTypeChosen(paymentTypeModel)
        }

        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.CHOOSE_CARD_DIALOG",
            viewLifecycleOwner
        ) { _, bundle: Bundle ->
            val paymentCard = bundle.getParcelable<PaymentCard>("pro.arora.mobile.sushishef.CHOOSE_CARD")
            // A result without a card is ignored, so the presenter is only called with a real
            // card.
            paymentCard?.let { presenter.onCardChosen(card = it) }
        }

        childFragmentManager.setFragmentResultListener(
            "PartialPaymentDialog.REQUEST_KEY",
            viewLifecycleOwner
        ) { _, bundle ->
            val chosenBonusesCount = bundle.getInt("PartialPaymentDialog.CHOSEN_BONUSES", Int.MIN_VALUE)
            // Отрицательное значение — бонусы не выбраны
            if (chosenBonusesCount >= 0) {
                // A missing key yields the Int.MIN_VALUE default and is skipped like any negative
                // value, while zero passes through, so onBonusesChosen(0) is a valid call.
                presenter.onBonusesChosen(chosenBonusesCount)
            }
        }
    }

    private fun formatAddress(cityTitle: String, streetTitle: String): String {
        // With a city, the city goes through a format resource and the street is appended after a
        // space; with an empty city only the street title is shown.
        return if (cityTitle.isNotEmpty()) "${getString(2131755320, cityTitle)} ${streetTitle}" else streetTitle
    }

    private fun formatDate(date: Date?): String {
        if (date == null) return ""
        val hoursMinutes = DateFormatter.formatTime(date)
        // Null gives an empty string; otherwise the full day-of-week/day/month text and the hours
        // and minutes are joined by a space, and only a lowercase first character is title-cased,
        // using the root locale.
        return String.format("%s %s", DateFormatter.format(DateFormatter.Pattern.DATE_DAY_OF_WEEK_DAY_FULL_MONTH, date), hoursMinutes).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }

    private fun formatDeliveryTime(deliveryDateTime: Date?, interval: Int?): String {
        return if (deliveryDateTime == null) {
            ""
        } else {
            val isToday = DateUtils.isToday(deliveryDateTime.time)
            // isToday on the time minus one day is true when the date
            // falls on tomorrow, which gives the "Завтра" label.
            val isTomorrow = DateUtils.isToday(deliveryDateTime.time - DateUtils.DAY_IN_MILLIS)
            val hoursMinutes = DateFormatter.formatTime(deliveryDateTime)

            // A non-null interval wins over the today and tomorrow labels; integer division by 60
            // feeds both the plural quantity and its argument, so 150 gives 2 and any value under
            // 60 gives 0.
            if (interval != null) {
                String.format("≈ %s, к %s", resources.getQuantityString(2131623944, interval / 60, interval / 60), hoursMinutes)
            } else if (isToday) {
                String.format("Сегодня, к %s", hoursMinutes)
            } else if (isTomorrow) {
                String.format("Завтра, к %s", hoursMinutes)
            } else {
                // Dates that are neither today nor tomorrow use the dotted day-month pattern in
                // front of the time.
                String.format("%s к %s", DateFormatter.format(DateFormatter.Pattern.DATE_DAY_MONTH_DOTTED, deliveryDateTime), hoursMinutes)
            }
        }
    }

    private val balloon: Balloon by lazy {
        BalloonHelper.fromResource(this, 2131755141)
    }

    // Название способа оплаты — с данными сохранённой карты или банка СБП.
    private fun formatPaymentLabel(
        currentPaymentType: PaymentTypeModel,
        userCards: List<User.Card>
    ): String {
        // Types with no saved variant use their plain title.
        val savedType = currentPaymentType.savedType() ?: return currentPaymentType.title()
        return when (savedType) {
            SavedPaymentType.SAVED_CARD -> {
                // The card shown is the one in the user's card list whose id matches the saved
                // card id in preferences; if none matches, the label falls back to the plain
                // title.
                val card = userCards.find { card -> card.id() == getPreferences().savedCardId() }
                    ?: return currentPaymentType.title()
                requireContext().getString(2131755851, card.paymentSystem(), card.lastDigits())
            }
            SavedPaymentType.SAVED_SBP -> {
                // A missing saved SBP bank, or a null bank name, also falls back to the plain
                // title.
                val bank = getPreferences().savedSbpBank()?.bankName()
                    ?: return currentPaymentType.title()
                requireContext().getString(2131755853, bank)
            }
        }
    }

    private fun updateEmailField(currentPaymentType: PaymentTypeModel, userEmail: String) {
        // Every non-cash type shows the email field; afterTextChanged sends each edit to the
        // presenter and clears the error that showEmailError turned on.
        if (currentPaymentType.typeCode() != PaymentMethod.Type.CASH.code) {
            binding.emailTil.makeVisible()
            binding.emailET.makeVisible()
            binding.emailET.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    presenter.onEmailChanged(s.toString())
                    binding.emailTil.setErrorEnabled(false)
                }
            })
            // setText runs after the watcher is attached, so the prefilled user email also reaches
            // presenter.onEmailChanged.
            binding.emailET.setText(userEmail)
        } else {
            binding.emailTil.makeGone()
            binding.emailET.makeGone()
        }
    }

    private fun updatePaymentHint(currentPaymentType: PaymentTypeModel) {
        // showPaymentState calls this after updateEmailField, so for an undefined type the
        // placeholder title replaces the formatted label and the email field is hidden again, even
        // though updateEmailField had shown it as a non-cash type.
        if (currentPaymentType.typeCode() == PaymentMethod.Type.UNDEFINED.code) {
            binding.paymentSelectionTitle.text = getString(2131755226)
            binding.emailTil.makeGone()
            binding.emailET.makeGone()
        }
    }

    private fun showPaymentDialog() {
        // CartPaymentFragment is expected to answer through the payment-type result key registered
        // in registerResultListeners.
        CartPaymentFragment().apply { isCancelable = true }.show(childFragmentManager, "cart_payment")
    }

    private fun renderCart(cart: Cart, type: DeliveryMethod.DeliveryType?) {
        binding.subtotalSum.visibility = View.VISIBLE
        binding.subtotalSum.text = PriceFormatter.formatPrice(cart.subtotal())

        // The gained bonuses row uses a plural resource with the count as both quantity and
        // argument, and the row is hidden when the count is zero or less.
        if (cart.bonusesGained() > 0) {
            binding.bonusesGained.text = resources.getQuantityString(
                2131623937,
                cart.bonusesGained(),
                cart.bonusesGained()
            )
            binding.bonusesGained.makeVisible()
            binding.bonusesGainedTitle.makeVisible()
        } else {
            binding.bonusesGained.makeGone()
            binding.bonusesGainedTitle.makeGone()
        }

        // The shown discount adds the first compensation to the cart discount: a discount of 100
        // with a compensation of 50 shows 150, and the rows are hidden only when the sum is zero
        // or less.
        val discount = cart.discount() + getCompensationAmount(cart)

        if (discount > 0.0f) {
            binding.discountSize.makeVisible()
            binding.discountSizeTitle.makeVisible()
            binding.discountSize.text = PriceFormatter.formatPrice(discount)
        } else {
            binding.discountSize.makeGone()
            binding.discountSizeTitle.makeGone()
        }

        if (cart.bonusesLost() > 0) {
            binding.bonusesLose.text = resources.getQuantityString(
                2131623937,
                cart.bonusesLost(),
                cart.bonusesLost()
            )
            binding.bonusesLose.makeVisible()
            binding.bonusesLoseTitle.makeVisible()
        } else {
            binding.bonusesLose.makeGone()
            binding.bonusesLoseTitle.makeGone()
        }

        if (cart.deliveryPrice() != null) {
            binding.promotions.visibility = View.GONE
        } else {
            binding.promotions.visibility = View.GONE
        }

        binding.totalSum.text = PriceFormatter.formatPrice(cart.total())

        // Стоимость доставки не показывается, если сумма заказа достигла порога cart.freeDeliveryThreshold()
        val deliveryPrice = cart.deliveryPrice() ?: 0.0
        // A null or non-positive delivery price gives 0; otherwise a positive threshold that the
        // order sum reaches makes delivery free. For example, price 199 with threshold 1500 gives
        // 0 for an order of 1600 and keeps 199 for an order of 1000; a null or zero threshold
        // never waives the price.
        val deliverySum = if (deliveryPrice <= 0.0) {
            0.0
        } else {
            val threshold = cart.freeDeliveryThreshold()
            if (threshold != null && threshold > 0.0 && cart.orderSum() >= threshold) {
                0.0
            } else {
                deliveryPrice
            }
        }
        // The delivery rows show a positive amount; a zero amount hides them.
        if (deliverySum > 0.0) {
            binding.tvDeliverySumTitle.makeVisible()
            binding.tvDeliverySum.makeVisible()
            binding.tvDeliverySum.text = PriceFormatter.formatAmount(deliverySum)
        } else {
            binding.tvDeliverySumTitle.makeGone()
            binding.tvDeliverySum.makeGone()
        }
    }

    private fun updateDeliveryPayment(cart: Cart, currentPaymentType: PaymentTypeModel) {
        // The cash-change subtitle is shown only for cash payment on courier delivery;
        // showPaymentState has already hidden the subtitle in every other case.
        if (currentPaymentType.typeCode() == PaymentMethod.Type.CASH.code && cart.deliveryType() == DeliveryMethod.DeliveryType.DELIVERY) {
            updateCashSubtitle()
        }
    }

    private fun updateSbpButton(currentPaymentType: PaymentTypeModel) {
        binding.run {
            // Both branches set the icon, tint list and text, because the same button is restyled
            // whenever the payment type changes and must not keep SBP styling after a switch away
            // from SBP.
            if (currentPaymentType.typeCode() == PaymentMethod.Type.SBP.code) {
                submitButton.startIconDrawable = 2131165627
                submitButton.startIconTint = GoulashButton.IconTint.Default
                submitButton.backgroundTintList =
                    ColorStateLists.get(requireContext(), 2131034226)
                submitButton.text = getString(2131755225)
            } else {
                submitButton.startIconDrawable = 0
                submitButton.backgroundTintList =
                    ColorStateLists.get(requireContext(), 2131034173)
                submitButton.text = getString(2131755829)
            }
        }
    }

    private fun updateCashSubtitle() {
        binding.run {
            paymentSelectionSubtitle.makeVisible()
            paymentSelectionSubtitle.setTextColor(
                ContextCompat.getColor(
                    binding.root.context,
                    2131034418
                )
            )
            // A change amount of 0 selects one fixed string; any other amount is formatted into
            // another string.
            val change = getPreferences().changeAmount()
            if (change == 0) {
                paymentSelectionSubtitle.text = getString(2131756145)
            } else {
                paymentSelectionSubtitle.text =
                    getString(2131755223, PriceFormatter.formatAmount(change))
            }
        }
    }

    override fun showPaymentPlaceholder() {
        binding.run {
            paymentSelectionSubtitle.makeVisible()
            paymentSelectionSubtitle.text = getString(2131755224)
            paymentSelectionSubtitle.setTextColor(
                ContextCompat.getColor(
                    binding.root.context,
                    2131034223
                )
            )
        }
    }

    override fun showGenericError() {
        showError(2131755493)
    }

    override fun onCartUpdated(cart: Cart, type: DeliveryMethod.DeliveryType?) {
        // When a view holds focus, focus is cleared and renderCart is posted to the main looper,
        // so the redraw runs after the current message, including the focus change, has finished;
        // with no focus the cart renders at once.
        val view = requireActivity().currentFocus
        if (view != null) {
            view.clearFocus()
            Handler(Looper.getMainLooper()).post {
                renderCart(cart, type)
            }
        } else {
            renderCart(cart, type)
        }
    }

    private fun getCompensationAmount(cart: Cart): Float {
        // Only the first compensation counts, and an empty list gives 0.
        return if (cart.compensations().isEmpty()) return 0.0f else {
            cart.compensations().first().amount()
        }
    }

    override fun showCompensation(compensation: List<Compensation>) {
        // The update is wrapped in runOnUiThread, so the presenter may call it from any thread.
        // The first compensation's id is handed back to the presenter, and an empty list shows a
        // fixed text instead.
        requireActivity().runOnUiThread {
            if (compensation.isNotEmpty()) {
                val first = compensation[0]
                presenter.setCompensation(first.id())
                binding.compensationText.text =
                    String.format(getString(2131755344), first.title(), first.amount())
            } else {
                binding.compensationText.setText(2131756146)
            }
        }
    }

    override fun showAddress(
        title: String,
        city: String,
        subtitle: String?,
        isPrivateHouse: Boolean?,
        isSelfOrderType: Boolean
    ) {
        binding.run {
            addressSelectionTitle.text = formatAddress(city, title)

            // The subtitle is shown for a private house or a non-empty subtitle; a private house
            // takes priority and replaces the given subtitle with a fixed string.
            if (isPrivateHouse == true || !subtitle.isNullOrEmpty()) {
                addressSelectionSubtitle.makeVisible()
                addressSelectionSubtitle.text =
                    if (isPrivateHouse == true) getString(2131755443) else subtitle

                addressSelectionSubtitle.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        2131034418
                    )
                )
            } else {
                addressSelectionSubtitle.makeGone()
            }

            if (isSelfOrderType) {
                // For self-order types an icon is set at the start of the address title; nothing
                // here removes it afterwards.
                addressSelectionTitle.setCompoundDrawablesWithIntrinsicBounds(2131165598, 0, 0, 0)
            }
        }
    }

    override fun showPaymentState(
        currentPaymentType: PaymentTypeModel,
        cart: Cart,
        cards: List<User.Card>,
        userEmail: String
    ) {
        // Order matters: the subtitle is hidden first so updateDeliveryPayment can show it again
        // for cash delivery, and updatePaymentHint runs after updateEmailField so the
        // undefined-type case can hide the email field again.
        binding.paymentSelectionTitle.text = formatPaymentLabel(currentPaymentType, cards)
        binding.paymentSelectionSubtitle.makeGone()

        updateEmailField(currentPaymentType, userEmail)
        updateDeliveryPayment(cart, currentPaymentType)
        updatePaymentHint(currentPaymentType)
        updateSbpButton(currentPaymentType)
    }

    override fun showPartialPaymentDialog(model: PartialPaymentDialog.PartialPaymentModel) {
        PartialPaymentDialog.newInstance(model)
            .show(childFragmentManager, "PartialPaymentDialog")
    }

    override fun setProgressVisible(value: Boolean) {
        // While hasStopListLock is true, hide requests return early and the overlay stays up; show
        // requests always go through.
        if (hasStopListLock && !value) return
        binding.progress.root.setVisibility(if (value) View.VISIBLE else View.GONE)
    }

    override fun setLoading(loading: Boolean) {
        // The shimmer placeholder and the scroll content swap places, so only one of them is
        // visible at a time.
        if (loading) {
            binding.shimmer.layoutShimmer.startShimmer()
            binding.shimmer.layoutShimmer.makeVisible()
            binding.scrollView.makeGone()
        } else {
            binding.shimmer.layoutShimmer.stopShimmer()
            binding.shimmer.layoutShimmer.makeGone()
            binding.scrollView.makeVisible()
        }
    }

    override fun updateSubmitState(
        isEnabled: Boolean,
        type: DeliveryMethod.DeliveryType?,
        paymentTypeModel: PaymentTypeModel
    ) {
        binding.submitButton.isEnabled = isEnabled
        // The email field is hidden for cash and undefined payment, and also whenever submission
        // is disabled, whatever the payment type.
        binding.emailTil.visibility = if (paymentTypeModel.typeCode() == PaymentMethod.Type.CASH.code ||
            paymentTypeModel.typeCode() == PaymentMethod.Type.UNDEFINED.code || !isEnabled) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onBankInvoiceReady(bankInvoiceId: String, url: String) {
        // Both the in-app payment activity and the bank invoice launcher are opened for the same
        // invoice id.
        PaymentActivity.start(this, url, null, bankInvoiceId)
        openBankPayment(bankInvoiceId)
    }

    private fun openBankPayment(bankInvoiceId: String) {
        val launcher = BankInvoiceLauncher()
        launcher.open(requireActivity(), bankInvoiceId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful result from PaymentActivity is reported as a "card online" payment; any
        // other result code hides the progress overlay and shows a payment error.
        if (requestCode == PaymentActivity.requestCode) {
            if (resultCode == RESULT_OK) {
                presenter.onPaymentSuccess("card online")
            } else {
                setProgressVisible(false)
                showError(2131755494)
            }
        } else if (requestCode == 42) {
            // Результат платёжного сервиса с токеном оплаты
            if (resultCode == RESULT_OK) {
                data!!
                val result = CheckoutResult.fromIntent(data)!!
                // The intent data is parsed into a CheckoutResult, serialized to JSON and passed
                // through PaymentTokenConverter, and the converted token goes to payWithToken.
                val token = result.toJson()
                val encodedToken = PaymentTokenConverter.convert(token)
                presenter.payWithToken(encodedToken)
            } else {
                setProgressVisible(false)
                showError(2131755494)
            }
        }
    }

    override fun openPaymentUrl(url: String, qrUrl: String?, bankInvoiceId: String?, bankCachedPackage: String?) {
        // A QR url selects the SBP dialog, which gets both urls and the cached bank package;
        // without one the url opens in PaymentActivity.
        if (qrUrl != null) {
            SbpPaymentDialog.newInstance(url, qrUrl, bankCachedPackage)
                .show(childFragmentManager, "pro.arora.mobile.sushishef_sbp_payment_dialog")
        } else {
            PaymentActivity.start(this, url, qrUrl, bankInvoiceId)
        }
    }

    override fun showToast() {
        MessageHelper.showMessage(
            this,
            getString(2131755370),
            0,
            2131165785
        )
    }

    override fun showChooseCard(key: String, gateway: String) {
        ChooseCardFragment.create(key, gateway).apply { isCancelable = true }
            .show(childFragmentManager, "choose_card")
    }

    override fun showClosestSelfDialog() {
        // Not cancelable, so the dialog can only be closed through its own controls.
        DeliveryClosestSelfDialog.newInstance().apply { isCancelable = false }
            .show(childFragmentManager, "pro.arora.mobile.sushishef.DeliveryClosestSelfDialog")
    }

    override fun showStopListDialog() {
        // Choosing main navigates to the main screen; any other answer repeats checkout. The
        // qualified presenter reference reaches the fragment's presenter from inside the dialog's
        // apply block.
        StopListDialog().apply {
            setOnResultListener { isMain: Boolean ->
                if (isMain) {
                    openMainScreen()
                } else this@CartConfirmationFragment.presenter.checkout()
            }
        }.show(childFragmentManager, "")
    }

    override fun showEmailError(emptyEmail: Boolean) {
        // The error state stays on until the next email edit, whose watcher turns it off.
        binding.emailTil.isErrorEnabled = true
        scrollToView(binding.emailTil)
        val errorText =
            if (emptyEmail) getString(2131755481) else getString(2131755486)
        showErrorMessage(errorText)
    }

    override fun showStopList(
        stopList: List<DeliveryPointItem>,
        isCartEmpty: Boolean
    ) {
        // Shown on the activity's fragment manager rather than the child one; the second argument
        // is true when the cart still has items.
        StopListNewDialog.newInstance(stopList, !isCartEmpty)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    override fun showConfirmDialog(
        message: String?,
        deliveryMethod: DeliveryMethod.DeliveryType?,
        deliveryTime: Date?,
        orderGuid: String?,
        card: PaymentCard?
    ) {
        // With a null interval, a delivery due today at 18:30 reads "Сможем доставить Сегодня, к
        // 18:30", and any other method uses "приготовить". Agreeing runs checkout again, and
        // declining only closes the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(message)
            .setMessage(
                String.format(
                    "Сможем %s %s",
                    if (deliveryMethod == DeliveryMethod.DeliveryType.DELIVERY) "доставить" else "приготовить",
                    formatDeliveryTime(deliveryTime, null)
                )
            )
            .setCancelable(false)
            .setPositiveButton("СОГЛАСЕН") { _, _ ->
                presenter.checkout()
            }
            .setNegativeButton("Не согласен", null)
            .create()
            .show()
    }

    override fun showAddressesConfirmation(address: DeliveryAddress) {
        AddressesConfirmationDialog.newInstance(address)
            .show(childFragmentManager, "AddressesConfirmationDialog")
    }

    override fun showAddressPlaceholder() {
        binding.addressSelectionSubtitle.makeVisible()
        binding.addressSelectionSubtitle.text = getString(2131755229)
        binding.addressSelectionSubtitle.setTextColor(
            ContextCompat.getColor(
                binding.root.context,
                2131034223
            )
        )
    }

    override fun renderTime(cart: Cart) {
        val deliveryTime = cart.deliveryDate()

        if (deliveryTime != null) {
            // The chosen time is shown only when the delivery date is at least a minute past the
            // minimum date, and a null minimum counts as 0. For example, with a minimum of 12:00,
            // a delivery time of 12:00:30 shows the minimum and 12:05 shows the chosen time.
            if (cart.minDate() != cart.deliveryDate() && (cart.deliveryDate()!!.time - (cart.minDate()?.time ?: 0L) >= DateUtils.MINUTE_IN_MILLIS)) {
                // Пользователь выбрал время — показываем выбранное время.
                val time = if (cart.deliveryDate()?.time == 0L) {
                    cart.minDate()
                } else {
                    cart.deliveryDate()
                }

                binding.timeSelectionTitle.text = formatDate(time)
            } else {
                // Время не выбрано — показываем минимальную дату
                binding.timeSelectionTitle.text = formatDate(cart.minDate())
            }

            // Courier delivery shows a colored subtitle, while self pickup changes the toolbar
            // title and hides the subtitle.
            if (cart.deliveryType() == DeliveryMethod.DeliveryType.DELIVERY) {
                binding.timeSelectionSubtitle.text = getString(2131755222)
                binding.timeSelectionSubtitle.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        2131034324
                    )
                )
                binding.timeSelectionSubtitle.makeVisible()
            } else if (cart.deliveryType() == DeliveryMethod.DeliveryType.SELF) {
                binding.toolbar.setTitleText(getString(2131755227))
                binding.timeSelectionSubtitle.makeGone()
            }
        } else if (cart.deliveryType() == DeliveryMethod.DeliveryType.SELF_CAR && cart.selfCarInfo() != null) {
            // A car pickup without a delivery date shows its info text as the subtitle under a
            // fixed title.
            binding.timeSelectionSubtitle.text = cart.selfCarInfo()
            binding.timeSelectionSubtitle.makeVisible()
            binding.timeSelectionSubtitle.setTextColor(
                ContextCompat.getColor(binding.root.context, 2131034418)
            )
            binding.timeSelectionTitle.setText(requireActivity().getString(2131755279))
        } else {
            // Данных о времени нет — ставим прочерк
            binding.timeSelectionSubtitle.makeGone()
            binding.timeSelectionTitle.text = "-"
        }
    }

    override fun showDatePicker(
        minDate: Date, currentCartDate: Date?,
        isDelivery: Boolean, isRestaurant: Boolean
    ) {
        // The picker cannot be cancelled, and the presenter receives the dialog instance through
        // bindDialog right after it is shown.
        DeliveryDatePickerDialog().apply {
            arguments = DeliveryDatePickerDialog.createArguments(
                minDate, currentCartDate, isDelivery, isRestaurant,
            )
            this.isCancelable = false
            show(this@CartConfirmationFragment.childFragmentManager, "")

            presenter.bindDialog(this@apply)
        }
    }

    override fun openMainScreen() {
        appRouter.navigateTo(NavigationScreens.mainScreen())
    }

    override fun openOrder(orderNumber: Int?) {
        // Opens the main screen with the SHOW_ORDER deep-link action and the order number, which
        // may be null.
        appRouter.navigateTo(NavigationScreens.mainScreen(MainActivity.DeepLinkAction.SHOW_ORDER, orderNumber))
    }

    override fun renderBonuses(model: BonusesModel) {
        binding.run {
            // There are three outcomes. An enabled bonus program with a positive balance and
            // available bonuses shows the bonus block. A positive balance with nothing available
            // shows the forecast row, but only when the forecast is positive. In every other case
            // both layouts are hidden.
            if (model.isEnabled && model.balance() > 0) {
                if (model.available() > 0) {
                    layoutWithoutBonuses.makeGone()
                    bonusesLayout.bonusesSwitch.isChecked = model.chosen() > 0

                    // The amount shows the chosen bonuses if any are chosen, otherwise the
                    // maximum: chosen 0 with maximum 300 shows 300.
                    val activeAmount = if (model.chosen() > 0) model.chosen() else model.maximum()
                    bonusesLayout.bonusesAmount.text = getString(
                        2131755270,
                        resources.getQuantityString(
                            2131623937,
                            activeAmount,
                            activeAmount
                        )
                    )
                    bonusesLayout.bonusesBalance.text = getString(
                        2131755148,
                        model.balance().toString()
                    )

                    if (model.isPartialPaymentAllowed()) {
                        bonusesLayout.partialPayment.makeVisible()
                        // A partial choice, for example 150 of 300, gets one label; choosing
                        // nothing or the full maximum gets the other.
                        bonusesLayout.partialPayment.text = if (model.chosen() > 0 && model.chosen() != model.maximum()) {
                            getString(2131755303)
                        } else {
                            getString(2131755147)
                        }
                    } else {
                        bonusesLayout.partialPayment.makeGone()
                    }

                    val bonusesAmountString =
                        resources.getQuantityString(
                            2131623937,
                            model.available(),
                            model.available()
                        )
                    // The hint is rebuilt on every render with the available amount and the
                    // balance, and replaces the balloon that the bonuses info tap shows.
                    hintBalloon = BalloonHelper.fromText(
                        this@CartConfirmationFragment,
                        getString(
                            2131755139,
                            bonusesAmountString,
                            model.balance()
                        )
                    )

                    bonusesLayout.root.makeVisible()
                } else {
                    bonusesLayout.root.makeGone()

                    // Прогнозируемые бонусы
                    if (model.forecast() > 0) {
                        bonusesForecast.text = getString(
                            2131755150,
                            resources.getQuantityString(
                                2131623937,
                                model.forecast(),
                                model.forecast()
                            )
                        )
                        layoutWithoutBonuses.makeVisible()
                    } else {
                        layoutWithoutBonuses.makeGone()
                    }
                }
            } else {
                bonusesLayout.root.makeGone()
                layoutWithoutBonuses.makeGone()
            }
        }
    }

    override fun setupInsets() {
        super.setupInsets()

        // The submit layout takes the selected system inset as padding, and the toolbar takes its
        // selected inset as margin.
        binding.submitLayout.applyInsetter {
            type(false, true) {
                padding()
            }
        }

        binding.toolbar.applyInsetter {
            type(false, false, true) {
                margin()
            }
        }
    }

    /**
     * The scroll is posted so that it runs after pending layout, once the view's position is
     * known; by default it scrolls to the view's bottom edge, and with scrollToTop to its top
     * edge.
     */
    private fun scrollToView(view: View, scrollToTop: Boolean = false) {
        if (scrollToTop) {
            binding.scrollView.post(Runnable {
                binding.scrollView.scrollTo(
                    0,
                    view.top
                )
            })
        } else {
            binding.scrollView.post(Runnable {
                binding.scrollView.scrollTo(
                    0,
                    view.bottom
                )
            })
        }
    }

    companion object

}
