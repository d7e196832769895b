/*
 * Shows where the courier for one order is, on either a Yandex MapKit view or a Google
 * SupportMapFragment, chosen by a boolean argument that defaults to Yandex. onCreate hands the
 * order number to the presenter. Polling runs between onResume and onPause, and the presenter
 * drives the title, progress, stale flag and route drawing through the view callbacks. On the
 * Yandex path the presenter is started right away from onViewCreated; on the Google path it starts
 * only when onMapReady fires. Route and point drawing target only the Yandex map, so with Google
 * Maps those callbacks draw nothing.
 */
package ru.obterel.android.view.fragment

import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.mapview.MapView
import base.viewBinding
import di.MainScreensComponent
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import views.CourierPositionView
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCourierPositionBinding
import ru.obterel.android.presenter.CourierPositionPresenter
import base.BaseScreenFragment
import javax.inject.Inject
import mapobjects.CourierRouteDrawer
import response.CourierRoute
import response.OsmRoute

class CourierPositionFragment : BaseScreenFragment(), CourierPositionView, OnMapReadyCallback {

    @Inject
    @InjectPresenter
    lateinit var presenter: CourierPositionPresenter
    private val binding by viewBinding(FragmentCourierPositionBinding::bind)
    private var googleMap: GoogleMap? = null
    private var yandexMapView: MapView? = null
    @Inject
    lateinit var fallbackRouter: Router
    @Inject
    override lateinit var router: Router

    override fun getLayoutRes(): Int = R.layout.fragment_courier_position

    @ProvidePresenter
    fun providePresenter(): CourierPositionPresenter {
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the presenter and router fields are set before
        // the base class runs its setup.
        component(MainScreensComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)

        // The order number goes through as read, with no check, so it is null if the argument is
        // missing.
        presenter.setOrderNumber(requireArguments().getString(PARAM_ORDER_NUMBER))

        // MapKit is initialized here, ahead of setupMap in onViewCreated, which is where the
        // Yandex MapView is constructed.
        MapKitFactory.initialize(requireActivity())
    }

    override fun setupInsets() {
        super.setupInsets()

        binding.toolbarTitle.applyInsetter {
            type(false, false, true) {
                padding()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping here and starting again in onResume limits polling to the time the screen is in
        // the foreground.
        presenter.stopPolling()
    }

    override fun onResume() {
        super.onResume()

        presenter.startPolling()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the argument is missing, true is used, which selects the Yandex map.
        setupMap(requireArguments().getBoolean(PARAM_MAP_TYPE, true))
        binding.toolbarTitle.setOnClickListener(::handleBackClick)
        // Progress stays visible until the presenter calls showProgress.
        binding.progress.progressView.isVisible = true
    }

    override fun showProgress(isShow: Boolean) {
        binding.progress.progressView.isVisible = isShow
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        // The camera starts at a fixed point at zoom 3 until route data arrives.
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(62.74385609379468, 89.73091140389441),
                3.0f,
            )
        )

        googleMap.uiSettings.apply {
            setZoomControlsEnabled(false)
            setMyLocationButtonEnabled(false)
            setMapToolbarEnabled(false)
        }

        // The presenter starts only after googleMap has been stored, so its callbacks never run
        // before the map exists.
        presenter.start()
    }

    private fun setupMap(isYandexMap: Boolean) {
        if (isYandexMap) {
            // The container found is the fragment's own (its view is in the activity by now), so
            // the Yandex view leaves with the fragment's view.
            yandexMapView = MapView(requireContext())

            // The MapView is added to the container with id exceptionText, looked up from the
            // activity. setRouteVisible shows or hides that same id through the binding.
            requireActivity().findViewById<FrameLayout>(R.id.exceptionText)
                .addView(yandexMapView)

            // Rotate gestures are turned off on the Yandex map.
            yandexMapView!!.map.isRotateGesturesEnabled = false

            startTracking()
        } else {
            // On the Google path, the map fragment goes into the same container through the child
            // fragment manager. getMapAsync later calls onMapReady on this fragment.
            SupportMapFragment().also {
                childFragmentManager.beginTransaction()
                    .add(R.id.exceptionText, it)
                    .commit()

                it.getMapAsync(this)
            }
        }
    }

    private fun startTracking() {
        presenter.start()
    }

    private fun handleBackClick(v: View) {
        // The Yandex view is hidden before leaving the screen; with Google Maps it is null and
        // this does nothing.
        yandexMapView?.isVisible = false

        closeScreen()
    }

    /**
     * Only the exact value "delivery" gives the delivery title; any other string, including
     * unknown ones, gives the pickup title.
     */
    override fun setTitleForDeliveryType(deliveryType: String) {
        binding.toolbarTitle.setTitleText(getString(when (deliveryType) {
            "delivery" -> R.string.courier_position_title_delivery
            else -> R.string.courier_position_title_pickup
        }))
    }

    override fun closeScreen() {
        router.exit()
    }

    override fun setStale(isStale: Boolean) {
        binding.staleText.isVisible = isStale
    }

    override fun setRouteVisible(isVisible: Boolean) {
        binding.exceptionText.isVisible = isVisible
    }

    /**
     * Every object on the Yandex map is removed. Nothing happens when Google Maps is in use.
     */
    override fun clearRoute() {
        yandexMapView?.map?.mapObjects?.clear()
    }

    /**
     * CourierRouteDrawer draws the track, route and points onto the Yandex map. The type argument
     * is not passed on to the drawer.
     */
    override fun showRoute(track: OsmRoute, route: OsmRoute, points: List<OsmRoute.Point>, type: CourierRoute.Kind) {
        yandexMapView?.map?.let { CourierRouteDrawer.drawRoute(it, track, route, points) }
    }

    override fun showDepartment(type: CourierRoute.Kind, point: OsmRoute.Point) {
        yandexMapView?.map?.let { CourierRouteDrawer.drawPoint(it, point) }
    }

    companion object {
        private const val PARAM_ORDER_NUMBER = "pro.arora.mobile.sushishef.ARG_ORDER_NUMBER"
        private const val PARAM_MAP_TYPE = "pro.arora.mobile.sushishef.ARG_MAP_TYPE"

        /**
         * onCreate reads the order number from these arguments, and onViewCreated reads the map
         * choice.
         */
        fun create(isUseYandexMap: Boolean, orderNumber: String): CourierPositionFragment =
            CourierPositionFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(PARAM_MAP_TYPE, isUseYandexMap)
                    putString(PARAM_ORDER_NUMBER, orderNumber)
                }
            }
    }
}
