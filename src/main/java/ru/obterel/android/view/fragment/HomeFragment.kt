/*
 * Runs the home catalog screen. A Moxy presenter is injected in onCreate and handed to Moxy
 * through providePresenter, and it pushes state into the CatalogView methods. Those methods fill
 * lazily created adapters for the catalog grid, category strip, stories and current orders, and
 * switch panels for loading, errors, an empty catalog, bonuses, address and the cart button. User
 * taps go the other way: to presenter callbacks, to the activity router, to dialogs on the child
 * fragment manager, or up to the parent fragment through ParentCallbacks. Requests that arrive
 * before their list has data, such as opening a category or product, are handed to adapter data
 * observers. The rating sheet's behavior is assigned by showOrderRating before any rating callback
 * can use it.
 */
package ru.obterel.android.view.fragment

import views.CatalogView
import insets.ViewInsets
import adapters.OrdersAdapter
import adapters.StoriesAdapter
import base.BaseScreenFragment
import base.FragmentBindings
import models.Cart
import model.DeliveryMethod
import entity.Order
import model.OrderRate
import model.Story
import updates.UpdateDialog
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import android.os.Bundle
import android.text.BidiFormatter
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentHomeNewBinding
import ru.obterel.android.presenter.catalog.HomePresenter
import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.dialog.SearchDishDialog
import ru.obterel.android.view.dialog.SortCatalogDialog
import ru.obterel.android.view.dialog.StopListNewDialog
import di.AppComponent
import formatting.CityFormatter
import formatting.DateFormatter
import util.PriceFormatter
import utils.UpdateNotices
import ui.ViewUtils
import java.util.Date
import ru.obterel.android.NavigationScreens
import bonuses.BonusesHolder
import catalog.CatalogAdapter
import categories.CategoryAdapter
import catalogitems.CategoryItem
import bonuses.BonusesModel
import catalogmodel.CatalogSection
import entity.Category
import catalogmodel.Product
import cartmodel.CartInfoModel
import delivery.DeliveryInfo
import stoplist.DeliveryPointItem
import grid.GridSpacing
import spacing.SpacingDecoration
import modals.CheckAddressModal
import modals.DeliveryTimeModal
import navigation.ParentCallbacks
import parsing.NumberParser
import javax.inject.Inject

/**
 * Экран каталога (главная).
 * Отображает список продуктов/категорий, истории, заказы и кнопку корзины.
 */
class HomeFragment : BaseScreenFragment(), CatalogView {
    // ════════════════════════════════════════════════════════════════════════
    // PRIVATE FIELDS
    // ════════════════════════════════════════════════════════════════════════

    @Inject
    @InjectPresenter
    lateinit var presenter: HomePresenter

    /**
     * Most methods below reach views only through this property, so they need the fragment's view
     * to exist when they run.
     */
    private val binding: FragmentHomeNewBinding by FragmentBindings.viewBinding(this, FragmentHomeNewBinding::bind)

    /**
     * Gate for selectAt: while false, catalog scrolling never changes the selected category.
     * Inside this class only selectCategory writes it, and always to false. Being internal, other
     * classes in the module can also read and set it.
     */
    internal var isCategoriesAtTop = false
    /**
     * Assigned only in setupBottomSheet, which showOrderRating calls first. onOrderRated reads it,
     * and reading a lateinit before assignment throws.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    // Дочерние адаптеры — создаются при первом обращении
    private val catalogAdapter: CatalogAdapter by lazy {
        // The catalog mode is read from preferences only once, when the adapter is first touched,
        // and is passed to the constructor as a value.
        CatalogAdapter(getPreferences().getCatalogMode(), CatalogItemClickListener(this), StorySelectionListener(presenter))
    }
    /**
     * Selections in the category strip are reported to CategorySelectionListener, which gets this
     * fragment.
     */
    private val categoryAdapter: CategoryAdapter by lazy { CategoryAdapter(CategorySelectionListener(this)) }
    /**
     * Attached to the catalog recycler once, in setupCatalogRecycler.
     */
    private val scrollListener: HomeScrollListener by lazy { HomeScrollListener(this) }
    private val storiesAdapter: StoriesAdapter by lazy { StoriesAdapter() }
    private val ordersAdapter: OrdersAdapter by lazy { OrdersAdapter(OrdersClickListener(this)) }
    /**
     * Built from binding.root on first use, so the first access must come after the view exists.
     * Here it is first touched in showBonusesBanner.
     */
    private val bonusesHolder: BonusesHolder by lazy { BonusesHolder(binding.root) }

    // ════════════════════════════════════════════════════════════════════════
    // СЛУШАТЕЛИ КЛИКОВ
    // ════════════════════════════════════════════════════════════════════════

    // ── Обработчики кликов ──────────────────────────────────────────────────

    private fun onCartButtonClick() {
        // Without a parent fragment the tap does nothing. Otherwise the parent receives
        // CartClickTarget through ParentCallbacks.dispatch.
        parentFragment?.let { parent -> ParentCallbacks.dispatch(parent, CartClickTarget) }
    }

    private fun onCheckAddressClick() = showCheckAddress()

    private fun onSortClick() = showSortDialog()

    private fun onSearchClick() = showSearchDialog()

    private fun onParentClick() {
        // Wired to the checkAddress icon, not the address text, which opens address selection
        // instead.
        parentFragment?.let { parent -> ParentCallbacks.dispatch(parent, ParentClickTarget) }
    }

    // ── публичный Factory для создания фрагмента ───────────────────────
    companion object Factory {
        /**
         * Only non-null ids are put into the bundle, so a missing id stays absent and
         * providePresenter later reads it back as MIN_VALUE. Example: newInstance(null, 42) stores
         * only PRODUCT_ID = 42.
         */
        fun newInstance(categoryId: Int?, productId: Int?) = HomeFragment().apply {
            // The capacity of 2 matches the at most two keys written below.
            arguments = Bundle(2).apply {
                if (productId != null) putInt(PRODUCT_ID, productId)
                if (categoryId != null) putInt(CATEGORY_ID, categoryId)
            }
        }

        private val PRODUCT_ID = "pro.arora.mobile.sushishefCATALOG.PRODUCT_ID"
        private val CATEGORY_ID = "pro.arora.mobile.sushishefCATALOG.CATEGORY_ID"
        /**
         * Default for getInt in providePresenter, so it marks an id that newInstance did not
         * store.
         */
        private val MIN_VALUE = Int.MIN_VALUE
    }

    /**
     * Both reload buttons, on the connection error panel and on the empty catalog panel, end up
     * here.
     */
    private fun onRefreshClick() = presenter.onReloadClick()

    private fun onBonusesClick() {
        parentFragment?.let { parent -> ParentCallbacks.dispatch(parent, BonusesClickTarget) }
    }

    // ════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the @Inject presenter is already assigned when
        // any base class creation code asks providePresenter for it.
        component(AppComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns the injected instance instead of building a new one. When arguments exist, both ids
     * are read with MIN_VALUE as default. Example: newInstance(7, null) leads to
     * setInitialTarget(7, Int.MIN_VALUE).
     */
    @ProvidePresenter
    fun providePresenter(): HomePresenter {
        // With no arguments bundle at all, setInitialTarget is never called.
        arguments
            ?.let {
                val categoryId = requireArguments().getInt(CATEGORY_ID, MIN_VALUE)
                val productId = requireArguments().getInt(PRODUCT_ID, MIN_VALUE)
                presenter.setInitialTarget(categoryId, productId)
            }
        return presenter
    }

    override fun onStart() {
        super.onStart()
        // Paired with onViewPaused in onStop, so the presenter sees a started and stopped view
        // once per visible period.
        presenter.onViewStarted()
    }

    override fun onStop() {
        super.onStop()
        presenter.onViewPaused()
    }

    /**
     * Click listeners are wired and the recyclers are configured once per created view. Then the
     * connection error and empty catalog panels get 30 dp of elevation, converted to pixels by
     * ViewUtils.dpToPx.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        setupRecyclers()
        binding.panelConnectionError.internetConnectionError.elevation = ViewUtils.dpToPx(30)
        binding.panelDelete.root.elevation = ViewUtils.dpToPx(30)
    }

    // ── Обработчики MvpView ─────────────────────────────────────────────────

    override fun showBonusesBanner(bonusesPercent: Int, sizeOfBonuses: Int) {
        // The close handler only records the closed flag in preferences. Each call binds the
        // holder again and adds a BonusesScrollListener to the catalog.
        bonusesHolder.bind(bonusesPercent, sizeOfBonuses)
        bonusesHolder.setOnCloseClick {
            getPreferences().setBonusesBannerClosed(true)
        }
        binding.rvCatalog.addOnScrollListener(BonusesScrollListener(binding.rvCatalog, this))
    }

    /**
     * A comma is appended to the street only when a house number follows. Example: ("Lenina", "5")
     * shows "Lenina," with a visible "5", while ("Lenina", "") shows "Lenina" and hides the number
     * view.
     */
    override fun showAddress(street: String, number: String) {
        var street = street
        if (number.isNotEmpty()) {
            street += ","
        }
        binding.addressStreet.text = street
        binding.tvAddressNumber.visibility = if (number.isNotEmpty()) View.VISIBLE else View.GONE
        binding.tvAddressNumber.text = number
    }

    override fun showWhatsNew() {
        showNewUpdateDialog()
    }

    override fun setAddressIconActive(show: Boolean) {
        // The flag only chooses which of the two drawables is set on the checkAddress icon.
        val id = if (show) 2131165494 else 2131165493
        binding.checkAddress.setImageDrawable(ContextCompat.getDrawable(requireContext(), id))
    }

    override fun showCheckAddressModal(cityName: String, isSelfDelivery: Boolean) {
        // The full address is built from the street text currently on screen, so it reflects the
        // last showAddress call, including the comma that showAddress may have appended.
        val fullAddress = CityFormatter.formatAddress(
            requireContext(), cityName, binding.addressStreet.text.toString()
        )
        val modal = CheckAddressModal.newInstance(
            fullAddress, binding.tvAddressNumber.text.toString(), isSelfDelivery
        )
        modal.show(childFragmentManager, "CheckAddressModal")
        // The dismiss handler is set after show and tells the presenter that the modal closed.
        modal.setOnDismiss {
            presenter.onModalDismissed()
        }
        // The result listener is registered again on each call. A result whose boolean is false,
        // or missing (getBoolean reads that as false), sends the user to address selection.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.CheckAddressModal.REQUEST_KEY", this
        ) { key: String?, data: Bundle ->
            if (!data.getBoolean("pro.arora.mobile.sushishef.CheckAddressModal.RESULT_KEY")) {
                showCheckAddress()
            }
        }
    }

    /**
     * Count, total and delivery progress are updated only when the cart has items. An empty cart
     * still updates the loading state, then hides the button and resets the catalog padding.
     */
    override fun showCart(cart: Cart) {
        val menuCart = binding.btnToCart
        val showCart = cart.items.isNotEmpty()
        menuCart.setLoading(cart.isLoading)
        if (showCart) {
            menuCart.setCartItemCount(cart.itemCount)
            menuCart.setTotalAmount(cart.total)
            menuCart.setDeliveryProgress(cart.total, cart.freeDeliveryFrom)
        }
        // Visibility is toggled first, and then padding is adjusted to match the new visibility.
        toggleCartButton(showCart)
        onCartVisibilityChanged(showCart)
    }

    private fun showCheckAddress() {
        activityRouter.navigateTo(NavigationScreens.addressSelection(true))
    }

    internal fun openOrder(orderId: Int) {
        activityRouter.navigateTo(NavigationScreens.orderInfo(orderId))
    }

    override fun showCategories(categories: List<Category>) {
        categoryAdapter.submitList(categories)
    }

    override fun showStories(stories: List<Story>) {
        // An empty story list hides the whole stories row rather than leaving an empty strip.
        binding.rvStories.visibility = if (stories.isNotEmpty()) View.VISIBLE else View.GONE
        storiesAdapter.setStories(stories)
    }

    override fun openStories(pageId: Int, pageIdArray: IntArray) {
        activityRouter.navigateTo(NavigationScreens.stories(pageId, pageIdArray))
    }

    override fun showCatalog(catalog: List<CatalogSection>) {
        // The empty catalog panel is toggled before the adapter receives the list.
        setEmptyCatalogVisible(catalog.isEmpty())
        catalogAdapter.setCatalog(catalog)
    }

    override fun showDeliveryInfo(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?) {
        // The delivery line is visible only while the current orders list is GONE, mirroring
        // submitCurrentOrders. With a null date the visibility still updates, but the text and
        // icon keep their previous values.
        binding.tvDeliveryInfo.visibility =
            if (binding.rvCurrentOrders.visibility == View.GONE) View.VISIBLE else View.GONE
        if (deliveryDate != null) {
            val deliveryInfo = DeliveryInfo(deliveryType, deliveryDate, deliveryTime)

            binding.tvDeliveryInfo.text = deliveryInfo.getText(requireContext())

            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                binding.tvDeliveryInfo, deliveryInfo.getIcon(requireContext()), null, null, null
            )
        }
    }

    override fun showDeliveryTimeModal(deliveryType: DeliveryMethod.DeliveryType, deliveryDate: Date?, deliveryTime: Int?) {
        // Returns early while the delivery line is hidden, which happens whenever current orders
        // are listed.
        if (binding.tvDeliveryInfo.visibility == View.GONE) return

        // The delivery type travels as its ordinal, so the modal relies on the enum's declaration
        // order.
        val modal = DeliveryTimeModal.newInstance(
            deliveryType.ordinal, deliveryDate, deliveryTime
        )
        modal.show(childFragmentManager, "DeliveryTimeModal")
        // Closing the modal goes through refreshAfterUpdate to presenter.onModalDismissed.
        modal.setOnDismiss { this.refreshAfterUpdate() }
    }

    override fun showStopList(stopList: List<DeliveryPointItem>) {
        // Shown on the activity's fragment manager rather than childFragmentManager, unlike the
        // other dialogs here.
        StopListNewDialog.newInstance(stopList, false)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    /**
     * Example: one order shows the list, hides the delivery line and keeps the current layout
     * manager. Two or more orders also install a new HomeFragmentOrdersLayout on each such call.
     * An empty list hides the orders list and shows the delivery line.
     */
    override fun submitCurrentOrders(orders: List<Order>) {
        binding.tvDeliveryInfo.visibility =
            if (orders.isNotEmpty()) View.GONE else View.VISIBLE
        binding.rvCurrentOrders.visibility =
            if (orders.isEmpty()) View.GONE else View.VISIBLE
        if (orders.size > 1) {
            binding.rvCurrentOrders.layoutManager = HomeFragmentOrdersLayout(requireContext())
        }
        ordersAdapter.submitList(orders)
    }

    override fun showOrderRating(scoreOrderInfo: OrderRate) {
        // setupBottomSheet must run first: it assigns bottomSheetBehavior and starts the sheet
        // hidden, and then it is expanded below.
        setupBottomSheet()
        showRatingInfo(scoreOrderInfo)
        ViewUtils.show(binding.ratingContainer)
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        // Each call adds another RatingScrollListener to the catalog.
        binding.rvCatalog.addOnScrollListener(RatingScrollListener(binding.rvCatalog, this))
    }

    private fun showRatingInfo(orderInfo: OrderRate) {
        val panel = binding.panelScore
        panel.tvDate.text = DateFormatter.format(
            DateFormatter.Pattern.DATE_DAY_SHORT_MONTH_YEAR, orderInfo.date
        )
        val number = String.format("\u2116 %s", orderInfo.number)
        // BidiFormatter.unicodeWrap keeps the prefixed order number in its own text direction
        // inside right-to-left layouts.
        panel.tvNumber.text = BidiFormatter.getInstance().unicodeWrap(number)
        panel.photosView.setPhotos(orderInfo.photos)
        // Any change of the rating bar immediately submits that value through onOrderRated.
        panel.ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            onOrderRated(orderInfo, rating)
        }
    }

    private fun onOrderRated(orderInfo: OrderRate, rating: Float) {
        // Hiding the sheet fires the callback from setupBottomSheet, which hides ratingContainer,
        // and then the rating dialog opens with the chosen value.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        showRatingDialog(orderInfo.orderId, rating)
    }

    private fun showRatingDialog(orderId: Int, rating: Float) {
        RatingOrderRedesignFragment.newInstance(orderId, rating).show(
            childFragmentManager, "RatingOrderRedesign"
        )
    }

    override fun openCatalogPosition(categoryId: Int?, productId: Int?) {
        // A product id wins over a category id. With a product the catalog scrolls to it and its
        // dialog opens; with only a category the strip and catalog move to it; with neither,
        // nothing happens. While the catalog is empty, both ids go to a HomeFragmentPendingProduct
        // observer on the attached adapter, and nothing happens if no adapter is attached.
        if (catalogAdapter.currentList.isNotEmpty()) {
            if (productId != null)
                scrollToProduct(categoryId, productId)
            else if (categoryId != null)
                showCategoryFromList(categoryId)
        } else {
            binding.rvCatalog.adapter?.let { adapter ->
                adapter.registerAdapterDataObserver(
                    HomeFragmentPendingProduct(
                        adapter,
                        this,
                        categoryId,
                        productId
                    )
                )
            }
        }
    }

    private fun selectCategory(categoryId: Int) {
        // Clearing the flag makes selectAt return at once, so the programmatic scrolls below do
        // not change the strip selection on their own.
        isCategoriesAtTop = false
        val pos = catalogAdapter.getCategoryPosition(categoryId)
        // A negative position means the catalog has no row for this category, and then nothing
        // scrolls.
        if (pos >= 0) {
            if (binding.container.currentState == R.id.final_state)
                binding.container.transitionToEnd()
            val categoriesScrollDirection = scrollOffset(categoryAdapter.getScrollDirection())
            // The strip centres its already selected position, and the sign from scrollOffset
            // depends on the direction and layout direction.
            ViewUtils.scrollToPositionCentered(binding.rvCategory, categoryAdapter.getSelectedPosition(), categoriesScrollDirection)
            // The catalog then puts the category's row at the top.
            ViewUtils.scrollToPositionTop(binding.rvCatalog, pos)
        }
    }

    override fun getLayoutRes(): Int? {
        return 2131493010
    }

    override fun setupInsets() {
        // Insets are applied to four views: the root, the catalog, the cart button and the rating
        // sheet, each with its own target.
        ViewInsets.applyInsets(binding.root, ParentInsetsTarget)
        ViewInsets.applyInsets(binding.rvCatalog, CatalogInsetsTarget)
        ViewInsets.applyInsets(binding.btnToCart, CartInsetsTarget)
        ViewInsets.applyInsets(binding.panelScore.root, SheetInsetsTarget)
    }

    override fun showLoading(show: Boolean) {
        val holder = binding.panelLoading
        // Showing is applied immediately. Hiding while the catalog has no items does not change
        // the panel here: the panel and flag go to a HomeFragmentPendingLoading observer on the
        // catalog adapter, and a new observer is registered on each such call.
        if (!show && catalogAdapter.currentList.isEmpty()) {
            catalogAdapter.registerAdapterDataObserver(HomeFragmentPendingLoading(holder, show))
        } else {
            holder.root.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun showConnectionError(show: Boolean) {
        binding.panelConnectionError.internetConnectionError.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Disabled bonuses hide the view. When enabled, a registered user sees the amount parsed as an
     * Int and formatted as a price, and an unparsable amount shows as 0. An unregistered user gets
     * empty text and the register prompt. The address is realigned in every case, because the
     * bonuses view's visibility changes which side element is measured.
     */
    override fun showBonuses(model: BonusesModel) {
        val bonusesView = binding.bonusesView
        if (!model.isEnabled) {
            ViewUtils.hide(bonusesView)
        } else {
            var bonusesDelta = ""
            if (model.isRegistered) {
                val value = NumberParser.toIntOrNull(model.amount)
                bonusesDelta = PriceFormatter.format(value ?: 0)
            }
            bonusesView.setText(bonusesDelta)
            bonusesView.setShowRegisterBonus(!model.isRegistered)
            ViewUtils.show(bonusesView)
        }
        alignAddress()
    }

    private fun alignAddress(): Boolean {
        val homeBinding = binding
        // The post goes to whichever container is visible, so updateAddressMargins runs after
        // layout, when widths are known. The Boolean result is post's result.
        val anchor = if (homeBinding.bonusesView.visibility == View.VISIBLE) homeBinding.cntrBonuses else homeBinding.cntrAddress
        return anchor.post { updateAddressMargins(homeBinding) }
    }

    // Одинаковые боковые отступы адреса по ширине самого широкого бокового элемента
    private fun updateAddressMargins(homeBinding: FragmentHomeNewBinding) {
        val cntrAddress = homeBinding.cntrAddress
        val params = cntrAddress.layoutParams as ViewGroup.MarginLayoutParams
        // Example: cntrBonuses 120 px wide and checkAddress 48 px give both margins 120 px, so the
        // address stays centred between the side elements.
        val margin = maxOf(homeBinding.cntrBonuses.width, homeBinding.checkAddress.width)
        params.marginStart = margin
        params.marginEnd = margin
        cntrAddress.layoutParams = params
    }

    private fun showNewUpdateDialog() {
        // The shown flag is written to preferences right after show, before the user reacts to the
        // dialog.
        val modal = UpdateDialog.newInstance("catalog_main")
        modal.show(childFragmentManager, "NewUpdateHomeDialog")
        modal.setOnDismiss {
            this.refreshAfterUpdate()
        }
        getPreferences().setUpdateDialogShown()
        childFragmentManager.setFragmentResultListener(
            "NewUpdateHomeDialog.REQUEST_KEY", this
        ) { key: String?, data: Bundle ->
            onUpdateDialogResult(data)
        }
    }

    private fun onUpdateDialogResult(data: Bundle) {
        // Only a true result shows the update notice. A false or missing result ends the flow with
        // no further action.
        if (data.getBoolean("NewUpdateHomeDialog.RESULT_KEY")) {
            showUpdateNotice()
        }
    }

    private fun showUpdateNotice() {
        UpdateNotices.show(requireContext())
    }

    private fun refreshAfterUpdate() {
        presenter.onModalDismissed()
    }

    /**
     * Maps the strip's direction to a sign, mirrored for right-to-left layouts. NEXT gives -1
     * left-to-right and +1 right-to-left, while PREVIOUS gives the opposite. The sign is passed to
     * ViewUtils.scrollToPositionCentered.
     */
    private fun scrollOffset(categoriesScrollDirection: CategoryAdapter.ScrollDirection): Int {
        val isRtl =
            requireContext().resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        return when (categoriesScrollDirection) {
            CategoryAdapter.ScrollDirection.NEXT -> if (isRtl) 1 else -1
            CategoryAdapter.ScrollDirection.PREVIOUS -> if (isRtl) -1 else 1
        }
    }

    private fun showProductDialog(productId: Int) {
        val cartItemDialog = CartItemDialog()
        val cartInfoModel = CartInfoModel(productId, null, true, null)
        // The dialog's arguments carry this class's canonical name next to the cart model.
        cartItemDialog.arguments = CartItemDialog.createArguments(
            cartInfoModel, HomeFragment::class.java.canonicalName ?: ""
        )
        cartItemDialog.show(childFragmentManager, "CartItemDialog")
    }

    private fun setupRecyclers() {
        // Each helper sets up one recycler, and the catalog recycler is the only one with a scroll
        // listener.
        setupCatalogRecycler()
        setupCategoryRecycler()
        setupStoriesRecycler()
        setupOrdersRecycler()
    }

    private fun showStoriesPage(pageId: Int) =
        presenter.onStoryClick(pageId)

    private fun setupCatalogRecycler() {
        binding.rvCatalog.apply {
            // A two-span grid whose span sizes come from CatalogSpanSizeLookup. GridLayoutManager
            // extends LinearLayoutManager, so the check in selectAt and the cast in
            // scrollToProduct succeed for this recycler.
            val layoutManager = GridLayoutManager(context, 2)
            layoutManager.setSpanSizeLookup(CatalogSpanSizeLookup(binding.rvCatalog))
            this.layoutManager = layoutManager
            addItemDecoration(GridSpacing(resources.getDimensionPixelOffset(2131099782)))
            adapter = catalogAdapter
            addOnScrollListener(scrollListener)
        }
    }

    private fun setupCategoryRecycler() {
        // The strip keeps whatever layout manager the layout file defines, and only the adapter is
        // set here.
        binding.rvCategory.adapter = categoryAdapter
    }

    private fun setupStoriesRecycler() {
        binding.rvStories.apply {
            adapter = storiesAdapter
            addItemDecoration(
                SpacingDecoration(
                    resources.getDimensionPixelOffset(2131099789),
                    resources.getDimensionPixelOffset(2131099788)
                )
            )
        }
    }

    private fun setupOrdersRecycler() {
        binding.rvCurrentOrders.apply {
            adapter = ordersAdapter
            addItemDecoration(
                SpacingDecoration(
                    resources.getDimensionPixelOffset(2131099794)
                )
            )
        }
    }

    private fun setupClickListeners() {
        // The checkAddress icon goes to the parent fragment, while the address container opens
        // address selection. Both reload buttons call presenter.onReloadClick.
        binding.run {
            checkAddress.setOnClickListener { onParentClick() }
            tvDeliveryInfo.setOnClickListener { presenter.onDeliveryInfoClick() }
            cntrAddress.setOnClickListener { onCheckAddressClick() }
            menuSort.setOnClickListener { onSortClick() }
            btnToCart.setOnClickListener { onCartButtonClick() }
            menuSearch.setOnClickListener { onSearchClick() }

            storiesAdapter.setOnStoryClickListener { storyId -> showStoriesPage(storyId) }

            panelConnectionError.btnReload.setOnClickListener { onRefreshClick() }
            panelDelete.btnReload.setOnClickListener { onRefreshClick() }

            bonusesView.setOnClickListener { onBonusesClick() }
        }
    }

    private fun setupBottomSheet() {
        // A new behavior reference is fetched and another callback is added on each call. It
        // starts hidden, with zero peek height and hideable, so only an explicit STATE_EXPANDED
        // shows it.
        bottomSheetBehavior =
            BottomSheetBehavior.from(binding.panelScore.bottomSheet).apply {
                setState(BottomSheetBehavior.STATE_HIDDEN)
                setPeekHeight(0)
                setHideable(true)
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(
                        bottomSheet: View, slideOffset: Float
                    ) {
                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // Keeps ratingContainer in step with the sheet: showOrderRating shows it,
                        // and any move to the hidden state hides it.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            ViewUtils.hide(binding.ratingContainer)
                        }
                    }
                })
            }
    }

    private fun showSearchDialog() {
        SearchDishDialog.newInstance().show(childFragmentManager, "pro.arora.mobile.sushishefTAG.SEARCH.DISH")
    }

    private fun showSortDialog() {
        SortCatalogDialog.newInstance().show(
            childFragmentManager, "pro.arora.mobile.sushishefTAG.SORT.CATALOG"
        )
    }

    private fun setEmptyCatalogVisible(show: Boolean) {
        // Driven by showCatalog: the panel is visible exactly when the last catalog list was
        // empty.
        binding.panelDelete.root.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun toggleCartButton(
        show: Boolean
    ) {
        // Animates only a real change: repeated calls with the same state do nothing. The 300 ms
        // fade targets only the cart button and is started before the visibility change, so
        // TransitionManager can animate that change.
        val visible = binding.btnToCart.visibility == View.VISIBLE
        if (visible != show) {
            val transition: Transition = Fade()
            transition.setDuration(300)
            transition.addTarget(binding.btnToCart)
            TransitionManager.beginDelayedTransition(binding.root, transition)
            binding.btnToCart.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    // Выделяет категорию, к которой относится первый видимый элемент каталога
    internal fun selectAt(layoutManager: RecyclerView.LayoutManager?) {
        // Needs a LinearLayoutManager and isCategoriesAtTop set to true. It stops when no item is
        // visible, when the first visible item's category is already selected, or when that
        // category is missing from the strip. Example: the first visible item belongs to category
        // 12, at strip index 3, while index 1 is selected, so index 3 gets selected and centred.
        if (layoutManager is LinearLayoutManager) {
            if (!isCategoriesAtTop) return
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) return
            val categoryId = catalogAdapter.getCategoryIdAt(firstVisibleItemPosition)
            if (categoryId == categoryAdapter.getSelectedCategoryId()) return
            val categoryIndex = categoryAdapter.currentList.indexOfFirst { it.id == categoryId }
            if (categoryIndex >= 0 && categoryIndex != categoryAdapter.getSelectedPosition()) {
                categoryAdapter.setSelectedPosition(categoryIndex)
                val categoriesScrollDirection = scrollOffset(categoryAdapter.getScrollDirection())
                ViewUtils.scrollToPositionCentered(binding.rvCategory, categoryIndex, categoriesScrollDirection)
            }
        }
    }

    private fun showCategoryFromList(categoryId: Int) {
        // With an empty strip, the request is parked in a HomeFragmentPendingCategory observer on
        // the category adapter, and an unknown id is ignored.
        if (categoryAdapter.currentList.isNotEmpty()) {
            val index = categoryAdapter.currentList.indexOfFirst { it.id == categoryId }
            // The index selects in the category strip; the catalog goes to the category's own row,
            // and selectCategory then centres the strip.
            if (index > -1) {
                categoryAdapter.setSelectedPosition(index)
                binding.rvCatalog.scrollToPosition(catalogAdapter.getCategoryPosition(categoryId))
                selectCategory(categoryId)
            }
        } else {
            categoryAdapter.registerAdapterDataObserver(HomeFragmentPendingCategory(categoryAdapter, this, categoryId))
        }
    }

    private fun scrollToProduct(
        categoryId: Int?,
        itemId: Int
    ) {
        // The lookup scans only top-level catalog items, and a hit is placed at the top with zero
        // offset. Otherwise, when a category is given, scrolling moves to the category row
        // instead.
        val layoutManager = binding.rvCatalog.layoutManager as? LinearLayoutManager
        val index = catalogAdapter.currentList.indexOfFirst { it is Product && it.id == itemId }
        if (index > -1) {
            layoutManager?.scrollToPositionWithOffset(index, 0)
        } else if (categoryId != null)
            scrollToCategory(categoryId, itemId)

        // In every case the motion layout moves to its end state and the product dialog opens,
        // even if the product was not found.
        binding.container.transitionToEnd()
        showProductDialog(itemId)
    }

    /**
     * The inner product list exists only once the category row's holder is attached. So after the
     * outer scroll, a one-shot listener looks up the holder at that position and scrolls the inner
     * list to the product. It removes itself on the first attach or detach of any child, whether
     * or not that child is the category row.
     */
    private fun scrollToCategory(
        categoryId: Int,
        productId: Int
    ) {
        val index = catalogAdapter.currentList.indexOfFirst { it is CategoryItem && it.categoryId == categoryId }
        if (index > -1) {
            binding.rvCatalog.layoutManager?.scrollToPosition(index)
            binding.rvCatalog.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewDetachedFromWindow(view: View) {
                    binding.rvCatalog.removeOnChildAttachStateChangeListener(this)
                }

                override fun onChildViewAttachedToWindow(view: View) {
                    val viewHolder = binding.rvCatalog.findViewHolderForAdapterPosition(index)
                    // Rows of other holder types are skipped, and the listener is still removed.
                    if (viewHolder is CatalogAdapter.ProductsViewHolder) {
                        val products = viewHolder.getProductsAdapter().currentList
                        val productIndex = products.indexOfFirst { it.id == productId }
                        viewHolder.getBinding().rvProducts.scrollToPosition(productIndex)
                    }
                    binding.rvCatalog.removeOnChildAttachStateChangeListener(this)
                }
            })
        }
    }

    private fun onStoriesScrolled(scrollY: Int) {
        if (binding.container.currentState == R.id.story_panel_start && scrollY > 0)
            binding.container.transitionToState(R.id.story_panel_transition)
    }

    private fun onStoriesScrolledUp(scrollY: Int) {
        if (binding.container.currentState == R.id.story_panel_transition && scrollY < 0)
            binding.container.transitionToState(R.id.story_panel_start)
    }

    private fun onOffsetChanged(offsetVerticalPosition: Int) {
        val container = binding.container
        if (offsetVerticalPosition == 0) {
            container.setTransition(R.id.from_search_transition)
        }
    }

    /**
     * The padding needs the button's measured height. If the button is laid out with no layout
     * pending, the padding is applied now; otherwise a one-shot layout listener applies it after
     * the next layout. Hiding the cart resets the catalog padding through CatalogPaddingReset.
     */
    private fun onCartVisibilityChanged(isCartButtonVisible: Boolean) {
        if (isCartButtonVisible) {
            val cartButton = binding.btnToCart
            if (ViewCompat.isLaidOut(cartButton) && !cartButton.isLayoutRequested) {
                applyCartPadding(cartButton)
            } else {
                cartButton.addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            applyCartPadding(v)
                        }
                    }
                )
            }
        } else
            ViewInsets.applyInsets(binding.rvCatalog, CatalogPaddingReset)
    }

    /**
     * Example: a 56 px button with a 16 px bottom margin and an 8 px top margin gives 80 px of
     * bottom padding, so the last catalog rows can scroll above the button. Layout params without
     * margins count as zero margins.
     */
    private fun applyCartPadding(cartButton: View) {
        val fabHeight = cartButton.height
        val bottomMargin =
            (cartButton.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        val topMargin =
            (cartButton.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val cartButtonHeight = fabHeight + bottomMargin + topMargin

        binding.rvCatalog.setPadding(
            binding.rvCatalog.paddingLeft,
            binding.rvCatalog.paddingTop,
            binding.rvCatalog.paddingRight,
            cartButtonHeight
        )
    }
}
