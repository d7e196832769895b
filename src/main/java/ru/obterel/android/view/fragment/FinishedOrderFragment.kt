/*
 * Shows one finished order, whose id comes from the arguments built by newInstance and is handed
 * to the presenter when Moxy asks for it. The presenter drives the screen through the view
 * callbacks: setLoading swaps a shimmer for the content, showOrder fills the products list,
 * toolbar, status chip, address, rating and price block, and showGifts and setAdditionals feed
 * their own adapters. User actions flow back to the presenter: a confirmed repeat dialog calls
 * repeatOrder, a user-made rating calls rateOrder, and the configured chip calls
 * showOnlinePayment. showOrder stores the payment URL that showOnlinePaymentScreen later opens,
 * and the payment activity's result updates the same chip.
 */
package ru.obterel.android.view.fragment

import orders.OrderGiftsAdapter
import view.FinishedOrderView
import navigation.Router
import adapters.ProductsAdapter
import adapters.AdditionalAdapter
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import entity.Order
import dialogs.RepeatOrderDialog
import formatting.DateFormatter
import util.PriceFormatter
import stoplist.DeliveryPointItem
import ru.obterel.android.model.ItemInfo
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.model.ProductAdditional
import cartmodel.CartInfoModel
import ru.obterel.android.R
import ru.obterel.android.presenter.FinishedOrderPresenter
import ru.obterel.android.view.dialog.CancelOrderDialog
import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.dialog.SearchDishDialog
import ru.obterel.android.view.dialog.StopListNewDialog
import ru.obterel.android.view.activity.PaymentActivity
import ru.obterel.android.databinding.FragmentFinishiedOrderNewBinding
import di.MainScreensComponent
import analytics.AnalyticsEvent
import ui.ViewUtils.show
import analytics.AnalyticsScreen
import android.widget.Toast
import messages.MessageHelper
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class FinishedOrderFragment : BaseScreenFragment(), FinishedOrderView {

    companion object {
        private val TAG = "mTAG " + FinishedOrderFragment::class.java.simpleName

        /**
         * Builds the only argument bundle providePresenter reads; a fragment created without it
         * fails in requireArguments.
         */
        fun newInstance(orderId: Int): FinishedOrderFragment {
            return FinishedOrderFragment().apply {
                arguments = bundleOf("order_id" to orderId)
            }
        }
    }

    /**
     * Filled by Dagger in onCreate and returned to Moxy by providePresenter, so both annotations
     * refer to the same instance.
     */
    @Inject
    @InjectPresenter internal lateinit var presenter: FinishedOrderPresenter

    /**
     * Used only by navigateBack, while the toolbar click exits through the overridden router
     * below.
     */
    @Inject
    internal lateinit var appRouter: Router

    @Inject
    override lateinit var router: Router

    private val analyticsScreen = AnalyticsScreen()

    /** The order's online payment page, while it is unpaid. */
    private var paymentUrl: String? = null

    private val binding by viewBinding(FragmentFinishiedOrderNewBinding::bind)

    /**
     * Lazy, so each adapter is built on first use; the products adapter is first read in
     * onViewCreated.
     */
    private val productsAdapterLazy = lazy {
        ProductsAdapter {
            onProductClick(it)
        }
    }
    private val giftAdapterLazy = lazy { OrderGiftsAdapter() }
    private val additionalAdapterLazy = lazy { AdditionalAdapter() }
    private val productsAdapter get() = productsAdapterLazy.value
    private val giftAdapter get() = giftAdapterLazy.value
    private val additionalAdapter get() = additionalAdapterLazy.value

    override fun getLayoutRes() = R.layout.fragment_finishied_order_new

    @ProvidePresenter
    fun providePresenter(): FinishedOrderPresenter {
        // The order id must be set here, before Moxy starts using the presenter, because this is
        // the only place the id reaches it.
        presenter.setOrderId(requireArguments().getInt("order_id"))
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit presenter exists whenever
        // providePresenter is called; reading it earlier would throw.
        getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun navigateBack() {
        appRouter.exit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setOnClickListener {
            router.exit()
        }

        binding.buttonRepeatOrder.setOnClickListener {
            showRepeatOrderDialog()
        }

        // Order products come first, followed by the items of giftAdapter, in one scrolling
        // list.
        binding.productsRecycler.adapter = ConcatAdapter(productsAdapter, giftAdapter)
    }

    /**
     * Opens the cart item dialog read-only: isOrderAllowed is false and the item is flagged as
     * already in the cart. Modifiers become ItemInfo entries and additionals contribute their item
     * ids as comment ids.
     */
    private fun onProductClick(product: OrderProductModel) {
        CartItemDialog().apply {
            arguments = CartItemDialog.createArguments(
                dialogInfo = CartInfoModel(
                    requestId = product.id,
                    itemInfos = product.modifiers.map { ItemInfo(it.id, it.name, it.price) },
                    isOrderAllowed = false,
                    commentIds = product.additionals.map { it.item },
                    isItemInCart = true
                ),
                source = SearchDishDialog::class.java.canonicalName ?: "")

        }.show(childFragmentManager, "")
    }

    /**
     * The dialog reports through the fragment-result API under the same key it is shown with.
     */
    private fun showRepeatOrderDialog() {
        RepeatOrderDialog.newInstance().show(childFragmentManager, "repeat_order")
        childFragmentManager.setFragmentResultListener("repeat_order", this) { requestKey, result ->
            if (requestKey === "repeat_order" && result.getInt("repeat_order", 2) == 1) {
                presenter.repeatOrder(isReplaceCart = false)
            }
        }
    }


    override fun showCancelDialog(orderId: Int, finalPrice: Float, contacts: String, isOrderCanceled: Boolean) {
        CancelOrderDialog.newInstance(orderId, finalPrice, contacts, isOrderCanceled).show(childFragmentManager, "cancel_order")

    }

    override fun showRatingDialog(orderId: Int, rating: Float) {
        RatingOrderRedesignFragment.newInstance(orderId, rating).show(childFragmentManager, "RatingOrderRedesign")
    }



    override fun showStopList(stopList: List<DeliveryPointItem>) {
        // Shown on the activity's fragment manager rather than the child one, unlike the other
        // dialogs here.
        StopListNewDialog.newInstance(stopList, false)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    private fun bindToolbar(orderNumber: String, creationDate: Date?) {
        binding.toolbar.setTitleText(getString(R.string.title_order_n, orderNumber))
        // Without a creation date the subtitle is left as it was.
        creationDate?.let { binding.toolbar.setSubtitleText(it.formatDate()) }
    }

    // Capitalizes the first letter of every word of the formatted date
    private fun Date.formatDate() = DateFormatter.format(DateFormatter.Pattern.DATE_DAY_MONTH_TIME, this)
        .split(" ")
        .joinToString(separator = " ") { word ->
            word.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }

    /**
     * Cancellation is checked first, so a canceled delivery order still reads as canceled; any
     * delivery type other than "delivery", null included, gets the self-pickup text.
     */
    private fun getOrderStatusText(order: Order): String = when {
        order.isCanceled -> getString(R.string.order_chip_text_canceled)
        order.deliveryType == "delivery" -> getString(R.string.order_chip_text_waiting)
        else -> getString(R.string.order_chip_text_waiting_self)
    }

    private fun bindOrderInfo(order: Order) {
        with(binding.priceInfo) {
            totalPriceValue.text = PriceFormatter.format(order.totalPrice)
            finalPriceValue.text = PriceFormatter.format(order.finalPrice)
            // Bonus rows appear only for a positive, non-null amount; the rounded value picks both
            // the plural form and the shown number, e.g. 12.6 becomes 13. These views are only
            // ever shown here, never hidden.
            order.bonusesGained?.takeIf { it > 0 }?.let {
                show(bonusesGainedTitle)
                show(bonusesGainedValue)
                bonusesGainedValue.text = resources.getQuantityString(R.plurals.coins, it.roundToInt(), it.roundToInt())
            }
            // Same rule for the discount: null or zero leaves its rows untouched.
            order.discount?.takeIf { it > 0 }?.let {
                show(discountTitle)
                show(discountValue)
                discountValue.text = PriceFormatter.format(it)
            }
        }
    }

    private fun bindDeliveryInfo(
        deliveryType: String?,
        deliveryAddress: String?,
        addressFlat: String?,
        departmentAddress: String?
    ) {
        // Any other delivery type, null included, leaves the address views as they are.
        when {
            deliveryType == "delivery" -> {
                binding.tvAddressStreet.isVisible = deliveryAddress != null
                binding.tvAddressStreet.text = deliveryAddress
                // The flat line is shown only for a non-empty value; an empty string hides nothing
                // that was already visible.
                if (!addressFlat.isNullOrEmpty()) {
                    show(binding.tvAddressFlat)
                    binding.tvAddressFlat.text = addressFlat
                }
            }
            deliveryType == "self" -> {
                binding.tvAddressStreet.isVisible = departmentAddress != null
                binding.tvAddressStreet.text = departmentAddress
            }
        }
    }

    /**
     * The two bars never both appear from one call: the read-only one needs hasScore, the active
     * one needs it false.
     */
    private fun bindRating(hasScore: Boolean, canScore: Boolean, score: Int?) {
        if (hasScore && score != null) {
            show(binding.ratingOrderRated)
            binding.ratingOrderRated.rating = score.toFloat()
        }
        if (canScore && !hasScore) {
            show(binding.ratingOrderActive)
            binding.ratingOrderActive.setOnRatingBarChangeListener { _, rating, fromUser ->
                if (fromUser) {
                    analyticsScreen.log(AnalyticsEvent.RATE_ORDER)
                    presenter.rateOrder(rating)
                }
            }
        }
    }

    override fun showOrder(data: Order, products: List<OrderProductModel>) {
        productsAdapter.setItems(products)
        // The additionals adapter is attached here rather than in onViewCreated, so that list
        // stays empty until the first order arrives.
        binding.additionalsRecycler.adapter = additionalAdapter
        bindToolbar(data.number, data.creationDate)
        binding.repeatChip.text = getOrderStatusText(data)
        // Kept for showOnlinePaymentScreen, which opens this stored value instead of using its own
        // parameters; it stays null until showOrder runs.
        paymentUrl = data.paymentUrl
        bindDeliveryInfo(data.deliveryType, data.deliveryAddress, data.addressFlat, data.departmentAddress)
        bindRating(data.hasRating, data.canRate, data.rating?.score)
        bindOrderInfo(data)
    }

    override fun setupRepeatChip() {
        binding.repeatChip.apply {
            // Turns the status chip into a button with an arrow; its clicks go to the presenter,
            // not straight to the payment screen.
            closeIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_regular_arrow_right)
            isCloseIconVisible = true
            isClickable = true
            setOnClickListener { presenter.showOnlinePayment() }
        }
    }

    override fun setLoading(value: Boolean) {
        // Content and shimmer are always toggled in opposite directions, so exactly one is
        // visible.
        binding.nestedScroll.isVisible = !value
        binding.shimmer.root.isVisible = value
    }

    override fun setupInsets() {
        super.setupInsets()
        // The bottom button is padded for the navigation bar and the toolbar for the status bar;
        // the full-screen shimmer takes both.
        binding.buttonRepeatOrder.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }
        binding.toolbar.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }
        binding.shimmer.root.applyInsetter {
            type(navigationBars = true, statusBars = true) {
                padding()
            }
        }
    }

    override fun onOrderRepeated() {
        MessageHelper.showTextRes(this, R.string.order_repeated, Toast.LENGTH_SHORT)
    }

    /** The order's payment page, as the checkout opens its own. */
    override fun showOnlinePaymentScreen(orderId: Int, rating: Order.OrderRating?, comment: String, isPayment: Boolean) {
        // PaymentActivity.start receives this fragment, and its result comes back to
        // onActivityResult below under PaymentActivity.requestCode.
        PaymentActivity.start(this, paymentUrl, null, null)
    }

    /** A paid order's chip says so and offers the payment no more. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored after the base class handles them.
        if (requestCode != PaymentActivity.requestCode) return
        if (resultCode == Activity.RESULT_OK) {
            binding.repeatChip.apply {
                text = getString(R.string.order_chip_text_paid)
                isCloseIconVisible = false
                setOnClickListener(null)
            }
        } else {
            // Every result other than RESULT_OK, a user cancel included, shows the payment error
            // message.
            MessageHelper.showTextRes(this, R.string.payment_error, Toast.LENGTH_SHORT)
        }
    }

    override fun showError(e: Throwable) {
        // A throwable without a message yields an empty toast text.
        MessageHelper.showText(this, e.message.orEmpty(), Toast.LENGTH_SHORT)
    }

    override fun showGifts(gifts: List<OrderProductModel>) {
        // Gifts share the products list through the ConcatAdapter set in onViewCreated.
        giftAdapter.setItems(gifts)
    }

    override fun setAdditionals(additionals: List<ProductAdditional>) {
        additionalAdapter.setItems(additionals)
    }
}
