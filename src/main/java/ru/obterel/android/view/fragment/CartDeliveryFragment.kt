/*
 * Runs the delivery cart screen as a passive view for CartDeliveryPresenter. The presenter pushes
 * cart rows, totals, promo events, recommended products and additional groups through the
 * CartDeliveryView methods, and every user action goes back to the presenter. Dependencies are
 * injected in onCreate, views are wired in onViewCreated, and dialog results return through child
 * fragment manager listeners matched by string request keys. Small private function classes adapt
 * adapter callbacks to fragment or presenter calls. The payment button's clickable and enabled
 * state is written from several places (showCart, showLoading, updateCartState), so whichever call
 * runs last decides it.
 */
package ru.obterel.android.view.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cartadapter.CartAdapter
import cartmodel.CartInfoModel
import com.google.android.material.chip.Chip
import ru.obterel.android.databinding.FragmentCartDeliveryBinding
import delegates.CartFooterDelegate
import delegates.CartHeaderDelegate
import delegates.CartItemDelegate
import delegates.PromoAdapter
import dev.chrisbanes.insetter.applyInsetter
import di.CartComponent
import dialogs.ClearCartDialog
import dialogs.ConfirmationAdditionalProductDialog
import dialogs.PromoEventDialog
import models.Cart
import models.CartGroup
import models.CartItem
import messages.MessageHelper
import extensions.hide
import extensions.setPaletteBackground
import extensions.show
import base.BaseFragment
import base.viewBinding
import model.CatalogItemModel
import ru.obterel.android.model.ItemInfo
import promo.PromoEventModel
import entity.CatalogModifier
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import views.CartDeliveryView
import navigation.Router
import recommended.RecommendedAdapter
import ru.obterel.android.R
import ru.obterel.android.NavigationScreens
import ru.obterel.android.presenter.CartDeliveryPresenter
import ru.obterel.android.view.component.PromoInput
import ru.obterel.android.view.dialog.CartAdditionalDialog
import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.dialog.PromoConfirmationDialog
import theme.ColorPalette
import util.PriceFormatter
import widgets.CustomTypefaceSpan
import widgets.PaletteDividerDecoration
import widgets.SwipeCallback
import javax.inject.Inject
import kotlin.math.roundToInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.PagerSnapHelper
import android.widget.EditText
import android.widget.Toast

/**
 * Screen fragment that also receives promo codes typed into the PromoInput view through
 * onApplyPromo.
 */
class CartDeliveryFragment : BaseFragment(), CartDeliveryView, PromoInput.ApplyPromoListener {

    companion object {
        /**
         * Wraps a group name in double quotes and serves as the joinToString transform, so groups
         * named Rolls and Sauce give "Rolls", "Sauce" with the quotes.
         */
        private val PROMO_NAME: (CartGroup) -> CharSequence = { group ->
            "\"${group.name}\""
        }
    }

    /**
     * Binds lazily to the root view inflated in onCreateView, using the generated
     * FragmentCartDeliveryBinding.bind.
     */
    private val binding by viewBinding(FragmentCartDeliveryBinding::bind)

    /**
     * Hands Moxy the injected presenter instead of letting it build one, which works only once
     * injection in onCreate has filled the lateinit field.
     */
    @ProvidePresenter
    fun providePresenter(): CartDeliveryPresenter {
        return presenter
    }

    /**
     * Filled by the CartComponent injection in onCreate and read by every callback that forwards
     * to the presenter.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: CartDeliveryPresenter

    /**
     * Used only for opening checkout; the overriding router below is used for leaving the screen.
     */
    @Inject
    lateinit var appRouter: Router

    @Inject
    override lateinit var router: Router

    @Inject
    lateinit var palette: ColorPalette

    /**
     * Lazy so that it is built on first use in setupViews, after injection; item row callbacks go
     * through ItemModsListener.
     */
    private val cartAdapter by lazy {
        CartAdapter(
            CartItemDelegate(
                ItemModsListener(this)
            ),
            CartHeaderDelegate(),
            CartFooterDelegate()
        )
    }

    /**
     * Lazy because it needs the injected presenter and the resources, and takes the screen width
     * in pixels as its third argument.
     */
    private val promoAdapter by lazy {
        PromoAdapter(
            PromoEventShowFunction(this),
            PromoEventActivateFunction(presenter),
            resources.displayMetrics.widthPixels
        )
    }

    private val recommendedAdapter by lazy {
        RecommendedAdapter(
            AddRecommendedFunction(this),
            RemoveRecommendedFunction(this),
            CartItemClickFunction(this)
        )
    }

    /**
     * Runs from onViewCreated with the fragment itself as lifecycle owner, so results from the
     * promo event and promo confirmation dialogs reach the presenter.
     */
    private fun registerResultListeners() {
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.PromoEventDialog.REQUEST_KEY",
            this
        ) { _, bundle -> onPromoEventResult(this, bundle) }

        childFragmentManager.setFragmentResultListener(
            "promo_confirmation_dialog.request_key",
            this
        ) { _, bundle ->
            onPromoConfirmationResult(this, bundle)
        }
    }

    private fun onPromoEventResult(
        fragment: CartDeliveryFragment,
        bundle: Bundle
    ) {
        // Integer.MIN_VALUE marks a missing id, which is treated as the dialog being closed
        // without a choice.
        val promoId = bundle.getInt("pro.arora.mobile.sushishef.PromoEventDialog.ARG_PROMO_ID", Integer.MIN_VALUE)

        if (promoId != Integer.MIN_VALUE) fragment.presenter.onPromoEventSelected(promoId)
        else fragment.presenter.onPromoEventDialogClosed()
    }

    private fun onPromoConfirmationResult(
        fragment: CartDeliveryFragment,
        bundle: Bundle
    ) {
        // Missing string keys fall back to "-1" and a missing flag to false; these values go to
        // the presenter unchanged.
        val promo = bundle.getString("promo_confirmation_dialog.result_key_promo", "-1")
        val isConfirmed = bundle.getBoolean("promo_confirmation_dialog.result_key", false)
        val removePromo = bundle.getString("promo_confirmation_dialog.result_key_remove", "-1")
        fragment.presenter.onPromoChanged(isConfirmed, promo, removePromo)
    }

    /**
     * Each private function class keeps a reference to its receiver and only forwards invoke, so
     * an adapter can call back without holding a lambda that closes over the fragment.
     */
    private class PromoEventShowFunction(
        private val receiver: CartDeliveryFragment
    ) : (PromoEventModel) -> Unit {

        override fun invoke(promoEvent: PromoEventModel) {
            receiver.showDialogPromoEvent(promoEvent)
        }
    }

    /**
     * Holds the presenter directly, captured when promoAdapter is first built.
     */
    private class PromoEventActivateFunction(
        private val receiver: CartDeliveryPresenter
    ) : (PromoEventModel) -> Unit {

        override fun invoke(promoEvent: PromoEventModel) {
            receiver.activatePromo(promoEvent)
        }
    }

    private class AddRecommendedFunction(
        private val receiver: CartDeliveryFragment
    ) : (CatalogItemModel) -> Unit {

        override fun invoke(product: CatalogItemModel) {
            receiver.addRecommendedProduct(product)
        }
    }

    private class RemoveRecommendedFunction(
        private val receiver: CartDeliveryFragment
    ) : (CatalogItemModel) -> Unit {

        override fun invoke(product: CatalogItemModel) {
            receiver.removeRecommendedProduct(product)
        }
    }

    /**
     * A tap on a recommended product opens the item dialog with ordering allowed and no modifier
     * list.
     */
    private class CartItemClickFunction(
        private val fragment: CartDeliveryFragment
    ) : (Int) -> Unit {

        override fun invoke(productId: Int) {
            fragment.showItemDialog(
                itemId = productId,
                isMutableItem = true,
                isRecommendedProduct = true
            )
        }
    }

    /**
     * Add and remove pass the row's modifier list along with the id, so the presenter receives the
     * exact modifier combination of that row.
     */
    private class ItemModsListener(
        private val fragment: CartDeliveryFragment
    ) : CartItemDelegate.Listener {

        override fun onAddClick(
            itemId: Int,
            mods: List<CatalogModifier>
        ) {
            fragment.presenter.updateItemModifiers(itemId, mods)
        }

        override fun onRemoveClick(
            itemId: Int,
            mods: List<CatalogModifier>
        ) {
            fragment.presenter.removeItemWithModifiers(itemId, mods)
        }

        override fun onItemClick(
            itemId: Int,
            mods: List<ItemInfo>
        ) {
            // Opens the dialog for an existing cart row with isMutableItem false and the row's
            // item infos.
            fragment.showItemDialog(itemId, mods, false)
        }
    }

    private class CartItemSwipeCallback(
        private val fragment: CartDeliveryFragment,
        context: Context
    ) : SwipeCallback(context) {

        // Only cart items can be swiped away
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // adapterPosition can be -1 while a row is being laid out; getOrNull then yields null,
            // which is not a CartItem, so no movement is allowed.
            return if (fragment.cartAdapter.items.getOrNull(viewHolder.adapterPosition) !is CartItem) {
                0
            } else {
                super.getMovementFlags(recyclerView, viewHolder)
            }
        }

        override fun onItemSwiped(position: Int) {
            // The cast holds because getMovementFlags returns 0 for every row that is not a
            // CartItem, so only such rows reach this callback.
            val item = fragment.cartAdapter.items[position] as CartItem
            // A swipe does not remove the row itself; the presenter resets its quantity and the
            // list is redrawn from what it pushes back.
            fragment.presenter.resetItemQuantity(item)
        }
    }

    /**
     * Horizontal manager for the recommended list, so cards sit side by side with part of the next
     * card showing.
     */
    private class CartLayoutManager(context: Context) :
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {

        override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
            if (lp != null) {
                // This runs for every child, so each card's width is forced to 0.7 of the list's width,
                // rounded, whatever the item layout says. For example, 1080 gives 756.
                lp.width = (width * 0.7).roundToInt()
            }

            return super.checkLayoutParams(lp)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the layout that the binding delegate later binds to.
        return inflater.inflate(R.layout.fragment_cart_delivery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Listeners are registered after setupViews; registering again for the same key replaces
        // the earlier listener.
        registerResultListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate because providePresenter returns the lateinit
        // presenter and would throw if it were asked for first.
        component(CartComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun applyWindowInsets() {
        super.applyWindowInsets()

        with(binding) {
            // The title is padded for one inset type, and the scroll area and payment button below
            // for another.
            title.applyInsetter {
                type(false, false, true) {
                    padding()
                }
            }

            scrollDeliveryLayout.applyInsetter {
                type(false, true) {
                    padding()
                }
            }

            paymentLayout.applyInsetter {
                type(false, true) {
                    padding()
                }
            }
        }
    }

    private fun setupViews() {
        with(binding) {
            emptyLayout.emptyText.setText(R.string.catalog_product_recommende_list_title)
            // Tapping the title leaves the screen, while its action button is handled by the
            // presenter.
            title.setOnClickListener { router.exit() }
            title.setOnActionClickListener {
                presenter.onToolbarActionClick()
            }
            promoInput.setOnApplyPromoClickListener(this@CartDeliveryFragment)
            paymentLayout.setOnClickListener {
                onCheckout()
            }
            with(cartRecycler) {
                layoutManager =
                    LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                adapter = cartAdapter
            }

            // Adds swipe handling to the cart list; which rows may be swiped is decided by
            // CartItemSwipeCallback.
            ItemTouchHelper(
                CartItemSwipeCallback(this@CartDeliveryFragment, requireContext())
            ).attachToRecyclerView(cartRecycler)

            with(promoRecycler) {
                layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                adapter = promoAdapter
            }
            promoRecycler.addItemDecoration(PaletteDividerDecoration(palette))

            // Snaps the horizontal promo list so that scrolling settles on one card at a time.
            PagerSnapHelper().attachToRecyclerView(promoRecycler)

            recommendedRecycler.layoutManager = CartLayoutManager(requireContext())
            recommendedRecycler.adapter = recommendedAdapter

            // When the cart list grows, scroll so that the recommendations stay in view
            cartRecycler.addOnLayoutChangeListener { _, left, _, _, bottom, _, _, _, oldBottom ->
                if (oldBottom < bottom && oldBottom != 0 && this@CartDeliveryFragment.binding.recommendedRecycler.visibility == View.VISIBLE) {
                    scrollDeliveryLayout.smoothScrollTo(left, bottom, 0)
                }
            }
            additionalCard.setOnClickListener {
                showAdditionalDialog()
            }

            // The payment button takes its tint from a color state list, so its look can follow
            // its enabled state.
            paymentLayout.backgroundTintList =
                AppCompatResources.getColorStateList(
                    requireContext(),
                    R.color.colorCartPay
                )
        }
    }

    override fun openCheckout() {
        appRouter.navigateTo(NavigationScreens.checkout())
    }

    /**
     * Does nothing once the fragment is detached; the itemId argument is not read.
     */
    override fun showCartItems(
        items: List<Any>,
        itemId: Int?
    ) {
        if (activity == null) return
        // Visibility and button enablement are posted with runOnUiThread, while the adapter gets
        // the new list directly on the calling thread.
        requireActivity().runOnUiThread {
            updateCartState(items, this)
        }
        cartAdapter.setItems(items)
    }

    /**
     * An empty list hides the cart and disables payment; any other list shows the cart and enables
     * payment again.
     */
    private fun updateCartState(items: List<Any>, fragment: CartDeliveryFragment) {
        if (items.isEmpty()) {
            fragment.binding.cartRecycler.hide()
            fragment.binding.paymentLayout.isEnabled = false
            return
        }
        fragment.binding.paymentLayout.isEnabled = true
        fragment.binding.cartRecycler.show()
    }

    override fun onApplyPromo(promoCode: String) {
        presenter.applyPromoCode(promoCode)
    }

    /**
     * The listener is registered with viewLifecycleOwner right before the dialog is shown, and the
     * message lists the group names, such as "Rolls", "Sauce".
     */
    override fun showAdditionalProductConfirmation(items: List<CartGroup>) {
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.ConfirmationAdditionalProductDialog.REQUEST_KEY",
            viewLifecycleOwner
        ) { _, bundle -> onAdditionalProductResult(this, bundle) }

        ConfirmationAdditionalProductDialog.newInstance(
            items.joinToString(", ", transform = PROMO_NAME)
        ).show(childFragmentManager, "pro.arora.mobile.sushishef.ConfirmationAdditionalProductDialog.TAG")
    }

    override fun showPromoApplyResult(isSuccess: Boolean) {
        binding.promoInput.updateBackground(isSuccess)
    }

    private fun onAdditionalProductResult(
        fragment: CartDeliveryFragment,
        bundle: Bundle
    ) {
        // A missing key reads as false, which opens the additional dialog instead of selecting
        // gifts.
        val isChecked = bundle.getBoolean("pro.arora.mobile.sushishef.ConfirmationAdditionalProductDialog.ARG_SCREEN")

        if (isChecked) {
            fragment.presenter.selectGifts(null)
        }

        else fragment.showAdditionalDialog()
    }

    override fun showPromoApplyError() {
        MessageHelper.showText(
            this,
            getString(R.string.promo_apply_message_error),
            -1
        )
    }

    override fun showPromoEvents(promoEvents: List<PromoEventModel>) {
        // Cached view holders are dropped so that every promo card is bound into a freshly created
        // holder.
        binding.promoRecycler.recycledViewPool.clear()
        promoAdapter.updateItems(promoEvents.toMutableList())
    }

    override fun showRecommendedProducts(items: List<CatalogItemModel>) {
        with(binding) {
            // The title and the list are hidden together; the scroll listener in setupViews only
            // scrolls while this list is visible.
            recommendedRecycler.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
            recommendedTitle.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        }
        recommendedAdapter.updateItems(items)
    }

    override fun showCart(cart: Cart) {
        binding.paymentAmount.text = PriceFormatter.format(cart.total)

        // Example: a minSum of 1000 and a total of 650 give 350 still to spend, so the hint shows
        // 350 in the custom font and the bar shows 650 out of 1000.
        val needToSpend = cart.minSum - cart.total

        // At or above the minimum, the hint and the progress bar are hidden and their old text is
        // left as it was.
        binding.minimumAmount.visibility = if (needToSpend > 0) View.VISIBLE else View.GONE
        binding.progressLayout.visibility = if (needToSpend > 0) View.VISIBLE else View.GONE

        if (needToSpend > 0) {
            val freeDeliveryString = getString(R.string.delivery_free_type)
            val priceString = PriceFormatter.format(needToSpend)
            val font = ResourcesCompat.getFont(requireContext(), 2131230720)
            val promo = SpannableStringBuilder()
                .append(freeDeliveryString)
                .append(" ")
                .append(priceString, CustomTypefaceSpan(font), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            binding.minimumAmount.text = promo

            // ProgressBar takes Int values, as the cart's sums are.
            val progressValue = cart.total

            binding.minimumAmountValue.text = PriceFormatter.format(cart.minSum)
            with(binding.deliveryProgress) {
                max = cart.minSum
                progress = progressValue
            }
        }

        // The spinner on the payment button follows the cart's own loading flag, separate from the
        // full-screen loading layout.
        updatePaymentState(cart.isLoading)
    }

    /**
     * This and updatePaymentState both write paymentLayout.isClickable, so the later call wins.
     */
    override fun showLoading(value: Boolean) {
        with(binding) {
            loadingLayout.root.visibility = if (value) View.VISIBLE else View.GONE
            paymentLayout.isClickable = !value
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the title and amount taking space, so the button keeps its
     * size while the spinner shows.
     */
    private fun updatePaymentState(isLoading: Boolean) {
        with(binding) {
            paymentLayout.isClickable = !isLoading
            paymentTitle.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
            paymentAmount.visibility = if (!isLoading) View.VISIBLE else View.INVISIBLE
            paymentProgress.visibility = if (!isLoading) View.GONE else View.VISIBLE
        }
    }

    /**
     * Showing the empty state also closes the screen at once.
     */
    override fun showEmptyCart(value: Boolean) {
        binding.emptyLayout.root.visibility = if (value) View.VISIBLE else View.GONE

        if (value) router.exit()
    }

    override fun showAdditionalGroups(items: List<CartGroup>) {
        // The presenter decides whether the card gets the palette background or the plain group
        // card drawable.
        if (presenter.hasPositiveItems(items)) {
            binding.additionalCard.setPaletteBackground(palette)
        } else {
            binding.additionalCard.setBackgroundResource(R.drawable.background_group_card)
        }
        renderAdditionalItems(items)
    }

    private fun renderAdditionalItems(items: List<CartGroup>) {
        // Old chips are removed first, so repeated calls do not stack duplicates.
        binding.groupsContainer.removeAllViews()

        if (items.isNotEmpty()) {
            items.forEach {
                binding.groupsContainer.addView(
                    createItemChip(it)
                )
            }

            // Group prices are summed; a total of 0 shows the no-sum text, while prices of 150 and
            // 0 show 150 formatted.
            val sum = items.sumOf { it.price }
            binding.additionalTotal.text =
                if (sum > 0) getString(R.string.additional_cart_cart_sum, PriceFormatter.format(sum))
                else getString(R.string.additional_cart_cart_not_sum)

            binding.additionalCard.show()
        } else {
            binding.additionalCard.hide()
        }
    }

    /**
     * Builds a display-only chip whose label is the group name followed by the summed item counts.
     */
    private fun createItemChip(products: CartGroup): Chip {
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.item_cart_additional_group, binding.groupsContainer, false)
        val chip = view as Chip

        val number = products.items.sumOf { it.count }
        val span = SpannableString("${products.name} $number")

        // The bold span runs from the end of the name to the end of the text, covering the space
        // and the number. For "Sauce 3" that is indices 5 to 7.
        span.setSpan(
            StyleSpan(Typeface.BOLD),
            products.name.length,
            span.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        chip.text = span
        chip.isClickable = false
        chip.isEnabled = false

        return chip
    }

    override fun showClearCartDialog() {
        val dialog = ClearCartDialog.newInstance()

        // Registered with the fragment as owner each time before the dialog is shown; a missing
        // result_key reads as false and leaves the cart untouched.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.request_key",
            this
        ) { _, bundle -> this.onClearCartResult(this, bundle) }

        dialog.show(childFragmentManager, "ClearCartDialog")
    }

    private fun onClearCartResult(
        fragment: CartDeliveryFragment,
        bundle: Bundle
    ) {
        if (bundle.getBoolean("result_key")) {
            fragment.presenter.clearCart()
        }
    }

    override fun getStatusBarColor(): Int? {
        return null
    }

    override fun updateRecommendedProduct(productId: Int) {
        recommendedAdapter.updateProduct(productId)
    }

    private fun removeRecommendedProduct(product: CatalogItemModel) {
        presenter.removeCatalogItem(product)
    }

    private fun addRecommendedProduct(product: CatalogItemModel) {
        presenter.addItemToCart(product)
    }

    /**
     * isRecommendedProduct is passed on as isItemInCart, and recommended products are opened with
     * a null modifier list.
     */
    private fun showItemDialog(
        itemId: Int,
        mods: List<ItemInfo>? = null,
        isMutableItem: Boolean,
        isRecommendedProduct: Boolean = false
    ) {
        val dialog = CartItemDialog()

        val bundle = CartItemDialog.createArguments(
            CartInfoModel(
                requestId = itemId,
                itemInfos = mods,
                isOrderAllowed = isMutableItem,
                commentIds = null,
                isItemInCart = isRecommendedProduct
            ),
            CartDeliveryFragment::class.java.canonicalName ?: ""
        )

        dialog.arguments = bundle
        // Shown with an empty tag, so repeated taps can stack several item dialogs.
        dialog.show(childFragmentManager, "")
    }

    private fun showAdditionalDialog() {
        CartAdditionalDialog.newInstance().show(childFragmentManager, "dialogAdditionalCart")
    }

    private fun onCheckout() {
        // The payment tap does not navigate here; navigation lives in openCheckout, which the
        // presenter can call.
        presenter.checkCartAmount()
    }

    /**
     * The dialog's result returns through the listener registered in registerResultListeners.
     */
    override fun showDialogPromoEvent(promoEvent: PromoEventModel) {
        val dialog = PromoEventDialog.newInstance(promoEvent)
        dialog.show(childFragmentManager, "PromoEventDialog")
    }

    /**
     * The answer returns under the promo confirmation request key and goes to
     * onPromoConfirmationResult.
     */
    override fun showPromoConfirmation(promo: String, inActivePromo: String) {
        PromoConfirmationDialog.newInstance(promo, inActivePromo).show(childFragmentManager, "promo_confirmation_dialog")
    }

    override fun showAmountError(messageRes: Int, amount: String) {
        MessageHelper.showText(this, getString(messageRes, amount), Toast.LENGTH_SHORT)
    }

    override fun showMessage(messageRes: Int) {
        MessageHelper.showTextRes(this, messageRes, Toast.LENGTH_SHORT)
    }

    override fun showError(e: Throwable) {
        // A throwable with no message shows an empty text.
        MessageHelper.showText(this, e.message.orEmpty(), Toast.LENGTH_SHORT)
    }

    override fun clearPromoCodeInput() {
        // Looks up the text field inside the custom PromoInput view by id and does nothing if it
        // is not found.
        binding.promoInput.findViewById<EditText>(R.id.promoET)?.setText("")
    }
}
