/*
 * Renders one order's detail screen as a Moxy OrderView. The presenter pushes in order data,
 * statuses, totals, gifts, additional products, notification state and courier route, and the
 * fragment turns them into binding views and dialogs. onCreate injects dependencies first. On
 * Android 13 and later, for unauthorized users who haven't had the prompt, it also registers a
 * notification-permission launcher that onResume then launches. onViewCreated merges product and
 * gift rows into one list, attaches the map and routes button taps to presenter calls or dialogs.
 * Dialog answers come back through fragment result listeners keyed by string request keys.
 */
package ru.obterel.android.view.fragment

import navigation.Router
import adapters.AdditionalAdapter
import adapters.ProductsAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import cartmodel.CartInfoModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.mapview.MapView
import base.viewBinding
import dev.chrisbanes.insetter.applyInsetter
import di.MainScreensComponent
import dialog.EnablePushDialog
import dialog.NewUpdateHomeDialog
import dialogs.RepeatOrderDialog
import entity.Order
import extensions.dp
import extensions.hide
import extensions.show
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import views.OrderView
import orders.OrderGiftsAdapter
import ru.cloudtips.sdk.CloudTipsSDK
import ru.cloudtips.sdk.TipsConfiguration
import ru.cloudtips.sdk.TipsData
import ru.obterel.android.CourierPositionActivity
import ru.obterel.android.R
import ru.obterel.android.NavigationScreens as Screens
import ru.obterel.android.databinding.FragmentOrderRemakeBinding
import ru.obterel.android.model.ProductAdditional as AdditionalProductModel
import stoplist.DeliveryPointItem
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.model.ItemInfo
import ru.obterel.android.model.NotificationState
import ru.obterel.android.model.OrderProductModel
import ru.obterel.android.presenter.OrderPresenter
import ru.obterel.android.view.dialog.CancelOrderDialog
import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.dialog.SearchDishDialog
import ru.obterel.android.view.dialog.StopListNewDialog
import theme.ColorPalette
import formatting.DateFormatter
import util.OrderStatusFormatter
import util.PriceFormatter
import utils.UpdateNotices
import java.util.Date
import javax.inject.Inject
import kotlin.math.roundToInt
import com.google.android.gms.maps.OnMapReadyCallback
import mapobjects.CourierRouteDrawer
import messages.MessageHelper
import android.widget.Toast
import response.CourierRoute
import response.OsmRoute
import ru.obterel.android.data.cache.AppCache

class OrderFragmentRemake : BaseFragment(), OrderView, OnMapReadyCallback {

    /**
     * This field is filled by the DI component and also marked for Moxy. providePresenter
     * configures this same injected instance and hands it back, so injection has to happen before
     * the presenter is requested.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: OrderPresenter

    @Inject
    override lateinit var router: Router

    @Inject
    lateinit var colorPalette: ColorPalette

    override val layoutId get() = R.layout.fragment_order_remake

    /**
     * Stays null unless onCreate registered it. requestNotificationPermission uses a safe call, so
     * nothing is launched when registration was skipped.
     */
    private var notificationPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Created on first access. Each product row click is forwarded to onProductClick.
     */
    private val productAdapter by lazy { ProductsAdapter(::onProductClick) }
    private val giftAdapter by lazy { OrderGiftsAdapter() }
    private val additionalAdapter by lazy { AdditionalAdapter() }

    /**
     * Built by calling FragmentOrderRemakeBinding::bind on the fragment's view, which is inflated
     * from layoutId.
     */
    private val binding by viewBinding(FragmentOrderRemakeBinding::bind)

    @Inject
    lateinit var appCache: AppCache

    /**
     * Set in onMapReady when the Google branch of setMapOrYandex is taken.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Set only by the Yandex branch of setMapOrYandex. showPoint and showRoute draw nothing while
     * it is null.
     */
    private var yandexMapView: MapView? = null

    companion object Factory {
        /**
         * Stores orderId only when it is non-null. providePresenter reads it with an Int.MIN_VALUE
         * default, so create(null) reaches the presenter as Int.MIN_VALUE.
         */
        fun create(orderId: Int?): OrderFragmentRemake {
            val args = Bundle().apply {
                if (orderId != null) {
                    putInt("orderId", orderId)
                }
            }

            val fragment = OrderFragmentRemake()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Passed to ProductsAdapter as a method reference, so every product row opens the same cart-item
     * dialog.
     */
    private fun onProductClick(product: OrderProductModel) {
        showProductDialog(product)
    }

    /**
     * Shows the dialog, then listens on the child fragment manager under the key repeat_order. The
     * listener is tied to viewLifecycleOwner, so it is dropped when the view is destroyed.
     */
    private fun onRepeatOrderClick(view: View) {
        val dialog = RepeatOrderDialog.create()

        dialog.show(childFragmentManager, "repeat_order")
        childFragmentManager.setFragmentResultListener(
            "repeat_order",
            viewLifecycleOwner,
        ) { requestKey, result ->
            onRepeatOrderResult(requestKey, result)
        }
    }

    private fun onRepeatOrderResult(requestKey: String, result: Bundle) {
        if (requestKey === "repeat_order") {
            // A missing value defaults to 2, which counts as a no. Only a stored 1 leads to
            // presenter.repeatOrder(true).
            val isYes = result.getInt("repeat_order", 2) == 1
            if (isYes) {
                presenter.repeatOrder(
                    true,
                )
            }
        }
    }

    /**
     * Used for the toolbar subtitle, formatted with the day-month-time pattern.
     */
    private fun formatDate(date: Date): String {
        return DateFormatter.format(DateFormatter.Pattern.DATE_DAY_MONTH_TIME, date)
    }

    private fun registerPermissionLauncher() {
        // The Activity Result API requires registration before the fragment is started, which is
        // why this runs from onCreate. The callback forwards the granted flag to
        // onPermissionResult.
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted ->
            onPermissionResult(isGranted)
        }
    }

    /**
     * Both branches set the flag and tell the presenter whether push notifications are allowed.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            appCache.setShowPermission(true)
            presenter.setPushNotificationsEnabled(true)
            return
        }

        appCache.setShowPermission(true)

        presenter.setPushNotificationsEnabled(
            isGranted,
        )
    }

    @JvmName("additionaladapterOf")
    private fun getAdditionalAdapter(): AdditionalAdapter {
        return additionalAdapter
    }

    @JvmName("giftadapterOf")
    private fun getGiftAdapter(): OrderGiftsAdapter {
        return giftAdapter
    }

    @JvmName("productadapterOf")
    private fun getProductAdapter(): ProductsAdapter {
        return productAdapter
    }

    /**
     * The listeners capture this particular order, so a later call with a newer order replaces
     * them. showOrderStatusHidden rewires the contact button again, this time to the repeat-order
     * dialog.
     */
    private fun bindOrderActions(order: Order) {
        binding.orderCancelButton.setOnClickListener { onCancelOrderClick(order, it) }
        binding.orderContactButton.setOnClickListener { onContactClick(order, it) }
    }

    private fun onCancelOrderClick(order: Order, v: View) {
        val orderId = order.id
        val finalPrice = order.total
        // A missing contact or phone becomes an empty string for the cancel dialog.
        val contactPhone = order.contact?.phone ?: ""

        CancelOrderDialog
            .newInstance(
                orderId,
                finalPrice,
                contactPhone,
                false,
            )
            .show(childFragmentManager, "cancel_order")
    }

    private fun onContactClick(order: Order, v: View) {
        val phoneNumber = order.contact?.phone

        // A null or blank phone makes the tap do nothing.
        if (phoneNumber != null && phoneNumber.isNotBlank()) {
            val uri = "tel:$phoneNumber"
            val intent = Intent(Intent.ACTION_DIAL, uri.toUri())

            // On API 23 and later, the dial intent is pinned to the default dialer package
            // reported by TelecomManager. On older versions the system picks the handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val manager = requireContext()
                    .getSystemService(Context.TELECOM_SERVICE) as TelecomManager

                intent.setPackage(
                    manager.defaultDialerPackage,
                )
            }
            startActivity(intent)
        }
    }

    private fun showEnablePushDialogInternal() {
        val dialog = EnablePushDialog.create()

        dialog.show(
            childFragmentManager,
            "enable_push_dialog",
        )
    }

    /**
     * The rate click is recorded in AppCache only when the argument is true. In every case the
     * update notice is then shown with the fragment's context.
     */
    private fun showRateAppDialog(isRateTheApp: Boolean) {
        if (isRateTheApp) {
            appCache.markAppRateClicked()
        }

        UpdateNotices.show(requireContext())
    }

    private fun requestRoute() {
        presenter.enableUpdates()
    }

    private fun showProductDialog(product: OrderProductModel) {
        // Builds the cart-item dialog's arguments from the product. Modifiers become ItemInfo(id,
        // name, price) entries, and additionals are reduced to their item. The origin name is
        // SearchDishDialog's canonical class name, with a fallback to an empty string if it has
        // none.
        val dialog = CartItemDialog()
        val id = product.id
        val variations = product.modifiers.map { ItemInfo(it.id, it.name, it.price) }

        val adds = product.additionals.map { it.item }

        val cartInfo = CartInfoModel(
            id,
            variations,
            false,
            adds,
            true,
        )

        dialog.arguments = CartItemDialog.createArguments(
            cartInfo,
            SearchDishDialog::class.java.canonicalName ?: "",
        )

        dialog.show(
            childFragmentManager,
            "",
        )
    }

    /**
     * A tap on the toolbar closes this screen through the router.
     */
    private fun onMapButtonClick(view: View) {
        router.exit()
    }

    private fun onCourierClick(view: View) {
        openCourierPosition()
    }

    private fun onConfirmDeliveryClick(view: View) {
        presenter.onSelfCarArrived()
    }

    private fun onConfirmArrivalClick(view: View) {
        presenter.enableUpdates()
    }

    /**
     * Draws one equal-width segment per status into orderStatusesProgress after clearing earlier
     * ones. Every segment up to and including the last completed status gets completedColor; later
     * segments get pendingColor. Example: with completed flags [true, false, true, false],
     * completedIndex is 2, so segments 0 to 2 are completed-colored even though item 1 itself
     * isn't completed, and segment 3 is pending. With no completed item, completedIndex is -1 and
     * all segments are pending.
     */
    private fun renderStatuses(statuses: List<Order.StatusItem>) {
        val radius = resources.getDimension(R.dimen.radius_4dp)
        val pendingColor = ContextCompat.getColor(requireContext(), R.color.obterel_brand_100)
        val completedColor = ContextCompat.getColor(requireContext(), R.color.obterel_gray_3)
        val spacing = resources.getDimensionPixelSize(R.dimen.space_8dp)

        binding.orderStatusesProgress.removeAllViews()
        val completedIndex = statuses
            .indexOfLast { item -> item.isCompleted }

        statuses.forEachIndexed { index, item ->
            val view = View(binding.orderStatusesProgress.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                ).apply {
                    // Half the spacing on each side gives neighbours one full spacing gap between
                    // them, with half gaps at both ends.
                    marginStart = spacing / 2
                    marginEnd = spacing / 2
                    // Zero width combined with weight 1 splits the row evenly among the segments.
                    weight = 1f
                }

                background = GradientDrawable().apply {
                    mutate()
                    cornerRadius = radius
                    val color = if (completedIndex >= index) {
                        completedColor
                    } else {
                        pendingColor
                    }
                    setColor(color)
                }
            }

            binding.orderStatusesProgress.addView(view)
        }
    }

    private fun requestNotificationPermission() {
        notificationPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openCourierPosition() {
        // Opens CourierPositionActivity for the order number the presenter holds at the moment of
        // the tap.
        val orderNumber = presenter.getOrderNumber()
        CourierPositionActivity.start(requireContext(), orderNumber)
    }

    /**
     * Fills the header, product list, address block and action buttons from the order. The
     * self-car confirm button is hidden first and shown again only for the self_car delivery type.
     * An unmatched deliveryType leaves the address title and text as they were. Button listeners
     * are rebound for this order before visibility is decided. The address layout is made visible
     * last.
     */
    override fun showOrder(order: Order, products: List<OrderProductModel>, appRatePossible: Boolean) {
        binding.apply {
            with(order) {
                // The order_title format string receives the order number. A null date gives an
                // empty subtitle.
                toolbarOrderLayout.setTitleText(String.format(getString(R.string.order_title), number))
                toolbarOrderLayout.setSubtitleText(date?.let(::formatDate).orEmpty())
                getProductAdapter().setItems(products)

                orderDescription.text = OrderStatusFormatter.format(requireContext(), this)
                btnSelfCarArrived.hide()

                when (deliveryType) {
                    "self_car" -> {
                        btnSelfCarArrived.show()
                        orderAddressTitle.setText(R.string.self_car_title)
                        orderAddress.text = restaurantAddress
                    }

                    "delivery" -> {
                        orderAddressTitle.setText(R.string.delivery_title)

                        val postfix = addressPostfix
                        // The postfix line is shown only when the postfix is non-null and
                        // non-blank.
                        if (postfix != null && postfix.isNotBlank()) {
                            orderAddressPostfix.show()
                            orderAddressPostfix.text = addressPostfix
                        }

                        orderAddress.text = address
                    }

                    "self" -> {
                        orderAddressTitle.setText(R.string.self_title)
                        orderAddress.text = restaurantAddress
                    }
                }

                bindOrderActions(this)

                // Hidden only when cloudTip is null and tipsPaymentTypes is also null or empty.
                // Either one being present shows the button.
                orderTipsButton.visibility = if (cloudTip == null && tipsPaymentTypes.isNullOrEmpty()) View.GONE else View.VISIBLE

                orderCancelButton.visibility = if (isCancelable) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // Covers both a missing contact and a missing or blank phone, matching the check
                // in onContactClick.
                orderContactButton.visibility = if (contact?.phone.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                orderAddressLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Toggles the map include's root, its maps container and the surrounding constraint together.
     */
    override fun setMapVisible(isShow: Boolean) {
        if (isShow) {
            binding.mapLayout.root.show()
            binding.mapLayout.mapsContainer.show()
            binding.mapConstraint.show()
        } else {
            binding.mapConstraint.hide()
            binding.mapLayout.root.hide()
            binding.mapLayout.mapsContainer.hide()
        }
    }

    /**
     * Hides the status, bonus, cancel, map and tips views and shows titleCancelOrder. The contact
     * button is relabeled and rewired to the repeat-order dialog, replacing the dial listener set
     * by bindOrderActions until showOrder binds it again.
     */
    override fun showOrderStatusHidden() {
        binding.apply {
            orderStatusText.hide()
            titleBonusesGained.hide()
            bonusesGained.hide()
            orderCancelButton.hide()
            orderStatusesLayout.hide()
            mapConstraint.hide()
            orderTipsButton.hide()

            orderContactButton.show()
            titleCancelOrder.show()
            orderContactButton.setText(getString(R.string.i_want_same_text))
            orderContactButton.setOnClickListener { onRepeatOrderClick(it) }
        }
    }

    override fun onDeliveryTypeChanged(deliveryType: String) {
    }

    override fun showEnablePushDialog() {
        showEnablePushDialogInternal()
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val latLng = LatLng(
            /* latitude = */
            62.74385609379468,
            /* longitude = */
            89.73091140389441,
        )
        val update = CameraUpdateFactory.newLatLngZoom(latLng, 3f)
        this.googleMap!!.moveCamera(update)

        with(this.googleMap!!.uiSettings) {
            setZoomControlsEnabled(false)
            setMyLocationButtonEnabled(false)
            setMapToolbarEnabled(false)
        }
        presenter.enableUpdates()
    }

    /**
     * Builds TipsData from the order's tips info and starts the CloudTips flow on the hosting
     * activity. That activity must be an AppCompatActivity, or the cast throws.
     */
    override fun startCloudTips(orderId: Int, info: Order.TipsInfo) {
        val activity = requireActivity()
        val data = TipsData(
            info.phone,
            info.userName,
            info.partner,
        )

        val configuration = TipsConfiguration(
            data,
            false,
        )

        CloudTipsSDK.instance.start(
            configuration,
            activity as AppCompatActivity,
            999,
        )
    }

    override fun onRouterBack() {
        router.exit()
    }

    /**
     * Shown through the activity's supportFragmentManager rather than childFragmentManager, so the
     * dialog belongs to the activity and not to this fragment.
     */
    override fun showStopList(stopList: List<DeliveryPointItem>) {
        val dialog = StopListNewDialog.newInstance(
            stopList,
            false,
        )

        dialog.show(
            requireActivity().supportFragmentManager,
            "StopListNewDialog.TAG",
        )
    }

    /**
     * The total and subtotal come from the order, not from the other arguments. Bonuses are
     * rounded with roundToInt before picking the plural form, so 12.5f becomes 13 because halves
     * round up. Null bonuses hide both bonus views instead. A null or zero discount hides the sale
     * row; otherwise the discount is formatted as a price.
     */
    override fun showBonusesAndDiscount(allDiscount: Float?, bonusesGained: Float?, order: Order) {
        binding.totalPrice.text = PriceFormatter.format(order.total)
        binding.subtotalPrice.text = PriceFormatter.format(order.subtotal)

        bonusesGained?.let {
            val count = it.roundToInt()
            binding.bonusesGained.text = resources.getQuantityString(
                R.plurals.bonuses_quantity,
                count,
                count,
            )
        } ?: run {
            binding.bonusesGained.hide()
            binding.titleBonusesGained.hide()
        }

        if (allDiscount == null || allDiscount == 0f) {
            binding.sale.hide()
            binding.titleSale.hide()
        } else {
            binding.sale.text = PriceFormatter.format(allDiscount)
        }
    }

    /**
     * Moxy reaches this through the generated binder. It passes the order id and the current
     * authorization flag to the already-injected presenter and returns that same instance. The id
     * is Int.MIN_VALUE when the argument is absent. requireArguments throws if the fragment has no
     * arguments bundle.
     */
    @ProvidePresenter
    fun providePresenter(): OrderPresenter {
        val orderId = requireArguments().getInt("orderId", Int.MIN_VALUE)
        presenter.setOrderIdAndPush(orderId, appCache.isAuthorized())
        return presenter
    }

    /**
     * An empty list hides the additional-products list instead of clearing the adapter.
     */
    override fun showAdditionalProducts(products: List<AdditionalProductModel>) {
        if (products.isNotEmpty()) {
            additionalAdapter.setItems(products)
        } else {
            binding.additionalRecyclerView.hide()
        }
    }

    /**
     * With true, creates a Yandex MapView in the activity's fragmentContainerView, disables rotate
     * and scroll gestures and requests updates right away. With false, adds a SupportMapFragment
     * to that container id through the child fragment manager. It then waits for onMapReady, which
     * requests updates in turn.
     */
    fun setMapOrYandex(isYandexMap: Boolean) {
        if (isYandexMap) {
            yandexMapView = MapView(requireContext())
            requireActivity().findViewById<FrameLayout>(R.id.fragmentContainerView).addView(yandexMapView)

            with(yandexMapView!!.map) {
                isRotateGesturesEnabled = false
                isScrollGesturesEnabled = false
            }
            requestRoute()
        } else {
            val mapFragment = SupportMapFragment.newInstance()
            childFragmentManager.beginTransaction().add(R.id.fragmentContainerView, mapFragment).commit()
            mapFragment.getMapAsync(this)
        }
    }

    override fun disableConfirmButton() {
        binding.btnSelfCarArrived.isEnabled = false
    }

    /**
     * The scroll content gets navigation-bar padding and the toolbar gets status-bar padding. The
     * loading shimmer, which takes the scroll's place while loading, gets both.
     */
    override fun applyInsets() {
        super.applyInsets()

        binding.orderMainScroll.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }

        binding.toolbarOrderLayout.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }

        binding.orderShimmer.root.applyInsetter {
            type(navigationBars = true, statusBars = true) {
                padding()
            }
        }
    }

    /**
     * The listener is registered before the dialog is shown and is tied to the fragment rather
     * than its view. A true RESULT_KEY boolean leads to showRateAppDialog(false).
     */
    override fun showUpdateDialog() {
        childFragmentManager.setFragmentResultListener(
            "NewUpdateHomeDialog.REQUEST_KEY",
            this,
        ) { requestKey, bundle -> onUpdateDialogResult(requestKey, bundle) }

        NewUpdateHomeDialog.create("OrderFragmentRemake").show(
            childFragmentManager,
            "NewUpdateHomeDialog",
        )
    }

    /**
     * An empty title hides the status text. A statusId with no icon keeps whatever icon was set
     * before.
     */
    override fun showStatuses(statusTitle: String, statusId: Int, statuses: List<Order.StatusItem>) {
        if (statusTitle.isNotEmpty()) {
            binding.orderStatusText.text = statusTitle
        } else {
            binding.orderStatusText.hide()
        }

        binding.orderStatusesLayout.show()
        val statusIcon = OrderStatusFormatter.iconFor(statusId)
        if (statusIcon != null) {
            binding.orderStatusIcon.setImageResource(statusIcon)
        }

        renderStatuses(statuses)
    }

    /**
     * The shimmer and the main scroll are mutually exclusive. The shimmer animation starts only
     * while it is visible.
     */
    override fun setLoading(value: Boolean) {
        if (value) {
            binding.orderShimmer.root.show()
            binding.orderShimmer.shimmerView.startShimmer()
            binding.orderMainScroll.hide()
        } else {
            binding.orderShimmer.root.hide()
            binding.orderShimmer.shimmerView.stopShimmer()
            binding.orderMainScroll.show()
        }
    }

    /**
     * Injection runs before super.onCreate, so appCache and the presenter are set by the time
     * super runs. The launcher is registered only on Android 13 and later, where
     * POST_NOTIFICATIONS is a runtime permission. It is also registered only for unauthorized
     * users whose cache flag says the prompt hasn't been shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        component(MainScreensComponent::class.java).inject(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!appCache.isAuthorized() && !appCache.isShowPermission) {
                registerPermissionLauncher()
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Uses the same condition as onCreate. If the condition changed since then, the launcher
        // is null and the request is skipped. onPermissionResult calls setShowPermission(true)
        // after either answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!appCache.isAuthorized() && !appCache.isShowPermission) {
                requestNotificationPermission()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbarOrderLayout.setOnClickListener(::onMapButtonClick)

        // The layout manager must be set before the list can lay out any rows.
        binding.orderRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Product rows come first, then gift rows, in a single list.
        binding.orderRecyclerView.adapter = ConcatAdapter(
            getProductAdapter(),
            getGiftAdapter(),
        )

        binding.additionalRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.additionalRecyclerView.adapter = getAdditionalAdapter()

        // The Yandex map is always chosen here.
        setMapOrYandex(true)
        binding.courierPositionButton.setOnClickListener(::onCourierClick)
        binding.orderTipsButton.setOnClickListener(::onTipsClick)

        // Enabled again on each view creation. disableConfirmButton is the only shown code that
        // turns it off.
        binding.btnSelfCarArrived.isEnabled = true
        binding.btnSelfCarArrived.setOnClickListener(::onConfirmDeliveryClick)

        binding.orderStatusesLayout.background = GradientDrawable().apply {
            mutate()
            // The rounded background is built in code with a 24dp corner radius and the
            // obterel_brand_40 color.
            cornerRadius = dp(24).toFloat()
            setColor(ContextCompat.getColor(requireContext(), R.color.obterel_brand_40))
        }
    }

    override fun showTips(orderId: Int, types: List<PaymentTypeModel>) {
        val screen = Screens.tipsScreen(
            orderId,
            types,
        )
        // The tips screen receives the order id and the allowed payment types.
        router.navigateTo(screen)
    }

    /**
     * Warning shows a warning icon and a button that opens the enable-push dialog. Enabled shows
     * an active-notification icon tinted obterel_brand_1 and a button wired to
     * onDismissNotificationClick. Any other state hides the banner.
     */
    override fun showNotificationState(state: NotificationState) {
        binding.apply {
            if (state == NotificationState.Warning) {
                notification.show()

                notificationIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning))
                notificationText.text = getText(R.string.order_push_title)
                notificationButton.setText(getString(R.string.order_push_turn_on))
                notificationButton.setOnClickListener(::onEnableNotificationsClick)
            } else if (state == NotificationState.Enabled) {
                notification.show()

                notificationIcon.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_active),
                )
                notificationIcon.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.obterel_brand_1,
                    ),
                )
                notificationText.text = getText(R.string.order_notifications_enabled)
                notificationButton.setText(getString(R.string.order_rate_application))
                notificationButton.setOnClickListener(::onDismissNotificationClick)
            } else {
                notification.hide()
            }
        }
    }

    private fun onEnableNotificationsClick(view: View) {
        showEnablePushDialogInternal()
    }

    /**
     * Reports the update click to the presenter, then shows the update notice without recording a
     * rate click.
     */
    private fun onDismissNotificationClick(view: View) {
        presenter.onUpdateAppClicked()

        showRateAppDialog(isRateTheApp = false)
    }

    private fun onUpdateDialogResult(requestKey: String, bundle: Bundle) {
        val isMarkedAsRead = bundle.getBoolean(
            "NewUpdateHomeDialog.RESULT_KEY",
        )

        // A missing RESULT_KEY reads as false, so nothing is shown.
        if (isMarkedAsRead) {
            showRateAppDialog(isRateTheApp = false)
        }
    }

    override fun showGifts(gifts: List<OrderProductModel>) {
        getGiftAdapter().setItems(gifts)
    }

    private fun onTipsClick(view: View) {
        presenter.onTipsClicked()
    }

    override fun showPoint(kind: CourierRoute.Kind, point: OsmRoute.Point) {
        // Does nothing when the Yandex map was never created.
        yandexMapView?.map?.let { CourierRouteDrawer.drawPoint(it, point) }
    }

    override fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, kind: CourierRoute.Kind) {
        // Hands the track, route and points to CourierRouteDrawer, but only when the Yandex map
        // exists.
        yandexMapView?.map?.let { CourierRouteDrawer.drawRoute(it, track, route, points) }
    }

    override fun setCourierLate(isLate: Boolean) {
        // GONE rather than INVISIBLE, so the text takes no space when the courier isn't late.
        binding.courierLateText.visibility = if (isLate) View.VISIBLE else View.GONE
    }

    override fun showSelfCarError() {
        MessageHelper.showTextRes(this, R.string.self_car_error, Toast.LENGTH_SHORT)
    }

    override fun showCartError(error: Throwable) {
        // Falls back to the order_repeat_error string when the throwable has no message.
        MessageHelper.showText(this, error.message ?: getString(R.string.order_repeat_error), Toast.LENGTH_SHORT)
    }

    override fun showError(message: String?) {
        // A null message shows no toast.
        message?.let { MessageHelper.showText(this, it, Toast.LENGTH_SHORT) }
    }
}
