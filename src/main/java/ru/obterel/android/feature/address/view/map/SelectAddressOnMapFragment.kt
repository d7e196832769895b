/*
 * Fragment for the map screen where the user picks a delivery address or a pickup department; the
 * presenter drives it through the SelectAddressOnMapView callbacks. Input flows back to the
 * presenter from several sources: camera gestures, address chips, department marker taps, results
 * from the city and search dialogs, and the location-permission result. MapKit is initialized in
 * onCreate and started and stopped with the fragment. The camera listener is attached only while
 * the delivery type is DELIVERY. The flags passed to newInstance decide whether the back button
 * shows, where goBack leads, and whether to ask for location permission on creation.
 */
package ru.obterel.android.feature.address.view.map

import base.BaseScreenFragment
import base.viewBinding
import model.DeliveryMethod.DeliveryType
import delivery.PriceTimeInfo
import components.AddressChip
import models.AddressState
import models.AddressState.DepartmentState
import models.AddressState.LocatedAddressState.GeoLocationState
import models.AddressState.LocatedAddressState.SavedAddressState
import navigation.Router
import views.SelectAddressOnMapView
import dialogs.LocationDenialDialog
import mapobjects.MapObjectsHelper
import stoplist.DeliveryPointItem
import dev.chrisbanes.insetter.applyInsetter
import ru.obterel.android.databinding.FragmentSelectDeliveryBinding
import di.SelectCityInjector
import formatting.DateFormatter
import util.PriceFormatter
import location.AddressLocation
import location.isEmpty
import analytics.AnalyticsEvent
import analytics.AnalyticsScreen
import utils.dp
import utils.isNightMode
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.MapObjectTapListener
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.feature.address.view.city.SelectCityDialog
import ru.obterel.android.feature.address.view.search.SelectDeliverySearchDialog
import ru.obterel.android.view.dialog.StopListNewDialog

class SelectAddressOnMapFragment : BaseScreenFragment(), SelectAddressOnMapView {

    companion object {
        /**
         * Bundle's constructor argument is only an initial capacity, so the bundle still grows to
         * hold all three flags.
         */
        fun newInstance(
            canBack: Boolean,
            checkStop: Boolean,
            cityFragmentWasShown: Boolean
        ) = SelectAddressOnMapFragment().apply {
            arguments = Bundle(2).apply {
                putBoolean("pro.arora.mobile.sushishef.extra.NAVIGATION.CAN_BACK", canBack)
                putBoolean("pro.arora.mobile.sushishef.extra.CHECK_STOP_LIST", checkStop)
                putBoolean("pro.arora.mobile.sushishef.extra.CITIES_WAS_SHOWN", cityFragmentWasShown)
            }
        }
    }

    /**
     * Bound to the fragment's view, so it can only be used between view creation and view
     * destruction.
     */
    private val binding by viewBinding(FragmentSelectDeliveryBinding::bind)

    /**
     * Used only by goBack when back navigation is not allowed, to replace the root with the main
     * screen.
     */
    @Inject
    lateinit var appRouter: Router

    /**
     * Overrides the base class router; goBack uses it to exit when back navigation is allowed.
     */
    @Inject
    override lateinit var router: Router

    /**
     * Filled by dependency injection; createPresenter hands this same instance to Moxy instead of
     * building a new one.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SelectAddressOnMapPresenter

    private val analyticsScreen = AnalyticsScreen()

    /**
     * Stays null until onCreate registers it, so requestLocationPermission does nothing before
     * then.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * Injection runs first so the presenter and routers are set before super.onCreate and the rest
     * of this method use them. If no SelectCityInjector component exists, those lateinit fields
     * stay unset and any later access throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        when {
            hasComponent(SelectCityInjector::class.java) -> getComponent(SelectCityInjector::class.java).inject(this)
        }
        super.onCreate(savedInstanceState)

        // MapKit must be initialized before onStart calls MapKitFactory.getInstance().onStart()
        // and the map view starts.
        MapKitFactory.initialize(requireActivity())

        // Receives the address chosen in the search dialog. API 33 and newer use the typed
        // getSerializable; older versions cast the result instead. A missing value, or one that is
        // not an AddressState, ends the listener with nothing shown.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.request.DELIVERY_ADDRESS",
            this
        ) { _, bundle ->
            val deliveryAddress: AddressState = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getSerializable(
                    "pro.arora.mobile.sushishef.bundle.DELIVERY_ADDRESS",
                    AddressState::class.java
                )
            } else {
                bundle.getSerializable("pro.arora.mobile.sushishef.bundle.DELIVERY_ADDRESS") as? AddressState
            } ?: return@setFragmentResultListener
            presenter.showAddress(deliveryAddress, true)
        }

        // AndroidX requires activity-result registration before the fragment reaches STARTED,
        // which is why this is done in onCreate.
        requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Either grant is enough: an approximate location still finds the address.
            if (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                presenter.loadCurrentLocation()
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationDenialDialog()
            }
        }

        // Asked only once the launcher above is registered.
        if (arguments?.getBoolean("pro.arora.mobile.sushishef.extra.CITIES_WAS_SHOWN") == false && !hasLocationPermission()) {
            requestLocationPermission()
        }
    }

    override fun getLayoutRes(): Int? = R.layout.fragment_select_delivery

    override fun onStart() {
        super.onStart()
        MapKitFactory.getInstance().onStart()
        binding.mapView.onStart()
    }

    /**
     * Stopped in the reverse order of onStart: the map view first, then MapKit.
     */
    override fun onStop() {
        binding.mapView.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments are null, the button stays visible.
        if (arguments?.getBoolean("pro.arora.mobile.sushishef.extra.NAVIGATION.CAN_BACK") == false) {
            binding.backButton.isInvisible = true
        }

        setupMap()
        setupClickListeners()
    }

    private fun setupMap() {
        with(binding.mapView.map) {
            addCameraListener(cameraListener)
            // Rotation is turned off so the map always keeps its default orientation.
            isRotateGesturesEnabled = false
            isNightModeEnabled = requireContext().isNightMode()
        }
    }

    private fun setupClickListeners() {
        with(binding) {
            backButton.setOnClickListener { goBack(false) }
            btnCurrentCity.setOnClickListener { presenter.showCityPicker() }
            deliveryTypeButton.setOnClickListener { presenter.showDeliveryTypeState() }
            errorLayout.retryButton.setOnClickListener { onRetryClicked() }
            locationButton.setOnClickListener { requestLocation() }
            addressButton.setOnClickListener {
                presenter.confirmAddress()
                analyticsScreen.track(AnalyticsEvent.CONFIRM_ADDRESS)
            }
        }
    }

    /**
     * Each time Moxy asks for the presenter, this pushes the current permission state into it.
     */
    @ProvidePresenter
    fun createPresenter(): SelectAddressOnMapPresenter {
        val hasLocationPermission = hasLocationPermission()
        presenter.setLocationEnabled(hasLocationPermission)
        return presenter
    }

    override fun setupInsets() {
        binding.btnCurrentCity.applyInsetter {
            type(statusBars = true) { padding() }
        }
        binding.addressButton.applyInsetter {
            type(navigationBars = true) { padding() }
        }
    }

    override fun setErrorVisible(value: Boolean) {
        // The elevation raises the error layout above the other views so it covers them while
        // visible.
        binding.errorLayout.root.elevation = 30.dp.toFloat()
        binding.errorLayout.root.isVisible = value
    }

    override fun setCheckoutLoading(value: Boolean) =
        binding.addressButton.setLoading(value)

    /**
     * Shows the title and subtitle of any address state, then handles each kind separately. A
     * geolocated point is not a saved address, so any checked chip is cleared. The confirm button
     * is enabled here because the camera listener disables it while the map is being dragged.
     */
    override fun showAddress(addressModel: AddressState) {
        with(binding) {
            deliveryTypeButton.text = addressModel.title()
            addressSubtitle.text = addressModel.subtitle()

            when (addressModel) {
                is DepartmentState -> showDepartment(addressModel)
                is GeoLocationState -> cgUserAddresses.apply {
                    if (checkedChipId != View.NO_ID) clearCheck()
                    updateDeliveryInfo(addressModel.priceTime())
                }
                is SavedAddressState -> showSelectedUserAddress(addressModel)
            }

            addressButton.isEnabled = true
        }
    }

    override fun showAddresses(
        deliveryType: DeliveryType,
        addresses: List<AddressState>
    ) {
        // DELIVERY shows saved addresses as chips. Every other type shows departments as markers.
        // filterIsInstance drops any states of the other kind.
        when (deliveryType) {
            DeliveryType.DELIVERY -> showUserAddresses(addresses.filterIsInstance<SavedAddressState>())
            else -> showDepartments(addresses.filterIsInstance<DepartmentState>())
        }
    }

    /**
     * The listener is removed before clearing and rebuilding, so those changes do not call
     * changeDeliveryType. Each button's id equals its index, which is what updateDeliveryType
     * relies on when it calls check(index). For example, [DELIVERY, SELF] gives ids 0 and 1.
     */
    override fun showDeliveryTypes(list: List<DeliveryType>) {
        with(binding.deliveryTypeGroup) {
            clearCheck()
            removeAllViews()
            setOnCheckedChangeListener(null)

            list.forEachIndexed { index, type ->
                val button = createDeliveryTypeButton(index, list.size)
                button.text = getDeliveryTypeLabel(type)
                button.id = index
                button.tag = type
                addView(button)
            }

            setOnCheckedChangeListener { group, checkedId ->
                val checkedRadioButton = group.findViewById<View>(checkedId)
                (checkedRadioButton?.tag as? DeliveryType)?.let { selectedType ->
                    presenter.changeDeliveryType(selectedType)
                }
            }
        }
    }

    override fun updateDeliveryType(current: DeliveryType) {
        with(binding.deliveryTypeGroup) {
            // A type is selected only when nothing is checked yet, so an existing choice is never
            // overridden. check fires the listener set in showDeliveryTypes.
            if (checkedRadioButtonId == View.NO_ID) {
                children.forEachIndexed { index, view ->
                    val buttonType = view.tag as? DeliveryType
                    if (buttonType != null && buttonType == current) {
                        check(index)
                    }
                }
            }

            val isDelivery = current == DeliveryType.DELIVERY
            binding.bubble.isVisible = isDelivery
            binding.hsvUserAddresses.isVisible = isDelivery

            // Delivery listens to camera moves and clears department markers from the map. Other
            // types stop listening and turn off both loaders, because no address will be resolved
            // from the map center.
            if (isDelivery) {
                binding.mapView.map.addCameraListener(cameraListener)
                binding.mapView.map.mapObjects.clear()
            } else {
                binding.mapView.map.removeCameraListener(cameraListener)
                setCheckoutLoading(false)
                setLoading(false)
            }
        }
    }

    override fun showCurrentCityName(name: String) {
        binding.btnCurrentCity.text = name
    }

    override fun showCitySelector(cityId: Int?) {
        // The listener is registered each time the dialog opens and replaces any earlier one for
        // the same key. getInt returns 0 if the bundle lacks the key.
        childFragmentManager.setFragmentResultListener(
            "pro.arora.mobile.sushishef.request.CITY_ID",
            this
        ) { _, bundle ->
            presenter.onCitySelected(bundle.getInt("pro.arora.mobile.sushishef.bundle.CITY_ID"))
        }
        SelectCityDialog.newInstance(cityId).show(childFragmentManager, "SelectCityDialog")
    }

    override fun showStopList(stopList: List<DeliveryPointItem>) {
        // Shown on the activity's fragment manager rather than the child manager.
        StopListNewDialog.newInstance(stopList, false).show(
            requireActivity().supportFragmentManager,
            "StopListNewDialog.TAG"
        )
    }

    override fun goBack(showBanners: Boolean) {
        // Only an explicit true exits. False or missing arguments replace the stack with the main
        // screen.
        if (arguments?.getBoolean("pro.arora.mobile.sushishef.extra.NAVIGATION.CAN_BACK") == true) {
            router.exit()
        } else {
            appRouter.newRootScreen(NavigationScreens.mainScreen())
        }
    }

    override fun showAddressOnMap(addressLocation: AddressLocation) {
        // An empty location is ignored, so the camera stays where it is.
        if (addressLocation.isEmpty()) return

        // Zoom is 15, with azimuth and tilt both 0, using a smooth 0.5-second animation. This is a
        // programmatic move, so the camera listener ignores it.
        binding.mapView.map.move(
            CameraPosition(
                Point(
                    addressLocation.latitude,
                    addressLocation.longitude
                ),
                15f,
                0f,
                0f
            ),
            Animation(Animation.Type.SMOOTH, 0.5f),
            null
        )
    }

    override fun showDeliverySearch(
        deliveryTypeOrdinal: Int,
        currentCityId: Int,
        currentLocation: AddressLocation?
    ) {
        // A null location passes null latitude and longitude to the dialog.
        SelectDeliverySearchDialog.newInstance(
            deliveryType = deliveryTypeOrdinal,
            city = currentCityId,
            currentLat = currentLocation?.latitude,
            currentLon = currentLocation?.longitude
        ).show(childFragmentManager, "dialogSelectDeliverySearch")
    }

    override fun setLoading(isLoading: Boolean) {
        with(binding) {
            // Loading clears the texts and the bubble and hides the not-free info before starting
            // the shimmer. isGone then hides the shimmer whenever loading is false.
            if (isLoading) {
                deliveryTypeButton.text = ""
                addressSubtitle.text = ""
                bubble.reset()
                setNotFreeDeliveryInfoVisible(false)
                layoutShimmer.startShimmer()
            } else {
                layoutShimmer.stopShimmer()
            }
            layoutShimmer.isGone = !isLoading
        }
    }

    override fun setAddressLoading(isLoading: Boolean) {
        // Only true has an effect; the loader stays until setInfo or showError replaces it.
        if (isLoading) binding.bubble.showLoader()
    }

    override fun setCityInfo(info: PriceTimeInfo?) = updateDeliveryInfo(info)

    override fun showMessage(message: String) =
        binding.bubble.showError(message)

    override fun showMessageRes(@StringRes message: Int) =
        showMessage(getString(message))

    private fun createDeliveryTypeButton(
        index: Int,
        totalButtons: Int
    ): RadioButton = RadioButton(
        requireContext(),
        null,
        0,
        R.style.Widget_Goulash_Button_DeliveryType
    ).apply {
        // A width of 0 with weight 1 makes every button share the row equally. Margins: the first
        // button gets 16dp on the left, the last gets 16dp on the right, and middle buttons get
        // 8dp. With a single button, index 0 matches the first branch, giving 16dp left and 4dp
        // right.
        layoutParams = RadioGroup.LayoutParams(
            0,
            48.dp,
            1f
        ).apply {
            when (index) {
                0 -> setMargins(16.dp, 8.dp, 4.dp, 8.dp)
                totalButtons - 1 -> setMargins(4.dp, 8.dp, 16.dp, 8.dp)
                else -> setMargins(8.dp, 8.dp, 8.dp, 8.dp)
            }
        }
        elevation = 8.dp.toFloat()
    }

    /**
     * Types other than DELIVERY and SELF get an empty label.
     */
    private fun getDeliveryTypeLabel(type: DeliveryType): String = when (type) {
        DeliveryType.DELIVERY -> getString(R.string.delivery)
        DeliveryType.SELF -> getString(R.string.pick_up)
        else -> ""
    }

    /**
     * Lazy, so the same instance is added and removed in updateDeliveryType. Only user gestures
     * count, which keeps programmatic moves from resolving an address. Every gesture update shows
     * the loader, cancels pending requests and disables confirm. Coordinates go to the presenter
     * only when the movement has finished. The attachment check keeps binding from being touched
     * when the view is gone.
     */
    private val cameraListener by lazy {
        CameraListener { _, cameraPosition, reason, finished ->
            if (view?.isAttachedToWindow == true &&
                reason == CameraUpdateReason.GESTURES) {
                binding.bubble.showLoader()
                presenter.cancelRequests()
                binding.addressButton.isEnabled = false
                if (finished) {
                    presenter.onCoordinatesChanged(cameraPosition.target.latitude, cameraPosition.target.longitude)
                }
            }
        }
    }

    private val tapListener by lazy {
        // Returns true to consume taps on department markers and false for any other object.
        MapObjectTapListener { mapObject, _ ->
            ((mapObject.userData as? DepartmentState)?.let {
                mapHelper.showTooltip(requireContext(), it.name())
                presenter.showAddress(it, true)
                true
            } ?: false)
        }
    }

    private val mapHelper by lazy {
        MapObjectsHelper(requireContext())
    }

    /**
     * Either fine or coarse permission counts as granted.
     */
    private fun hasLocationPermission(): Boolean =
        (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

    private fun requestLocationPermission() {
        requestPermissionLauncher?.launch(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        )
    }

    /**
     * Up to 90 minutes is shown as a number of minutes, for example 60 uses delivery_in_minutes
     * with 60. More than 90, for example 120, goes through DateFormatter.formatTime. Every caller
     * here passes a null time zone.
     */
    private fun formatDeliveryTime(time: Int, cityTimeZone: String?): String = if (time > 90) {
        getString(
            R.string.delivery_in,
            DateFormatter.formatTime(time, cityTimeZone)
        )
    } else {
        getString(
            R.string.delivery_in_minutes,
            time
        )
    }

    private fun getFreeDeliveryText(): String = getString(R.string.free_delivery)

    private fun getPaidDeliveryText(price: Float): String = getString(
            R.string.w_delivery,
            PriceFormatter.format(price)
        )

    private fun getMinOrderText(minOrderAmount: Float): String = getString(
            R.string.min_order_sum,
            PriceFormatter.format(minOrderAmount)
        )

    private fun setNotFreeDeliveryInfoVisible(isShow: Boolean) {
        binding.notFreeDeliveryInfo.isVisible = isShow
    }

    /**
     * A null info leaves the bubble unchanged. The text is chosen from price and minimum order.
     * Examples: price 0 with minimum 500 gives the minimum-order text. Price 150 with minimum 0 or
     * 500 gives the paid text. Both null gives free. Negative values fall through to free. A
     * missing time becomes 0 and uses the minutes format.
     */
    private fun updateDeliveryInfo(deliveryInfo: PriceTimeInfo?) {
        if (deliveryInfo != null) {
            val minOrderAmount = deliveryInfo.minOrderAmount()
            val deliveryMinutes = deliveryInfo.deliveryMinutes() ?: 0
            val price = deliveryInfo.deliveryPrice()

            val formattedTime = formatDeliveryTime(
                time = deliveryMinutes,
                cityTimeZone = null
            )

            val text = when {
                price == null && minOrderAmount == null -> getFreeDeliveryText()

                price != null && minOrderAmount == null -> {
                    if (price == 0f) getFreeDeliveryText() else getPaidDeliveryText(price)
                }

                price == null && minOrderAmount != null -> {
                    if (minOrderAmount > 0) getMinOrderText(minOrderAmount)
                    else getFreeDeliveryText()
                }

                price != null && minOrderAmount != null -> {
                    when {
                        minOrderAmount > 0 && price == 0f -> getMinOrderText(minOrderAmount)
                        minOrderAmount == 0f && price > 0 -> getPaidDeliveryText(price)
                        minOrderAmount > 0 && price > 0 -> getPaidDeliveryText(price)
                        else -> getFreeDeliveryText()
                    }
                }

                else -> getFreeDeliveryText()
            }

            // The not-free hint appears only for a positive minimum order, so a paid delivery with
            // no minimum hides it.
            setNotFreeDeliveryInfoVisible((minOrderAmount ?: 0f) > 0)
            binding.bubble.setInfo(formattedTime, text)
        }
    }

    /**
     * Moves the camera to the department, hides the not-free hint and shows its name as a tooltip.
     */
    private fun showDepartment(department: DepartmentState) {
        showAddressOnMap(department.location())
        setNotFreeDeliveryInfoVisible(false)
        mapHelper.showTooltip(requireContext(), department.name())
    }

    private fun showDepartments(departments: List<DepartmentState>) {
        // All map objects are cleared first, so markers from the previous list never remain.
        binding.mapView.map.mapObjects.clear()
        mapHelper.showMarkers(
            binding.mapView.map,
            departments,
            tapListener
        )
    }

    private fun showLocationDenialDialog() {
        LocationDenialDialog().show(childFragmentManager, "LocationDenialDialogTag")
    }

    private fun showSelectedUserAddress(address: SavedAddressState) {
        // Chips are matched by saved-address id, and check(i) works because showUserAddresses
        // gives each chip its index as id. If no chip matches, none is checked, but delivery info
        // is still updated.
        for ((i, chip) in binding.cgUserAddresses.children.withIndex()) {
            if ((chip.tag as? SavedAddressState)?.id() == address.id()) {
                binding.cgUserAddresses.check(i)
                break
            }
        }
        updateDeliveryInfo(address.priceTime())
    }

    private fun showUserAddresses(userAddresses: List<SavedAddressState>) {
        val chipGroup = binding.cgUserAddresses

        // The listener is removed before rebuilding so removal does not trigger scrolling.
        chipGroup.removeAllViews()
        chipGroup.setOnCheckedChangeListener(null)

        // At most three saved addresses are shown as chips
        for ((index, address) in userAddresses.withIndex()) {
            if (index == 3) break
            val addressChip = AddressChip(requireContext()).apply {
                size = AddressChip.Size.S
                text = address.address().shortText()
                id = index
                tag = address
                setOnClickListener {
                    presenter.showAddress(address, true)
                }
            }
            chipGroup.addView(addressChip)
        }

        // Scrolls so the checked chip sits near the left edge, offset by one chip spacing.
        chipGroup.setOnCheckedChangeListener { group, newCheckedId ->
            with(group?.findViewById<View>(newCheckedId)) {
                this?.let {
                    binding.hsvUserAddresses.scrollTo(
                        this.left - chipGroup.chipSpacingHorizontal,
                        0
                    )
                }
            }
        }
    }

    private fun requestLocation() {
        // With permission, the location loads at once; otherwise the permission result decides
        // whether it loads.
        if (hasLocationPermission()) {
            presenter.loadCurrentLocation()
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Called from the error layout's retry button and asks the presenter to reload the screen's
     * start data.
     */
    fun onRetryClicked() {
        presenter.reloadMapStartInfo()
    }
}
