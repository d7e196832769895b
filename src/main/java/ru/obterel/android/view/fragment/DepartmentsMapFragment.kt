/*
 * Shows a list of departments as tappable markers on a Yandex MapKit map, with a bottom sheet that
 * lists the selected department's address, working hours and phone. The department list goes from
 * the fragment arguments into the presenter when Moxy asks for it, and the presenter then drives
 * the view through renderMarkers, showDepartment and showLocation. A marker tap expands the sheet,
 * raises the map's bottom margin and passes the department to the presenter. Closing the sheet by
 * button or by swipe resets the margin and selects null, and the sheetOpened flag keeps these
 * paths from repeating one another.
 */
package ru.obterel.android.view.fragment

import base.BaseScreenFragment
import base.viewBinding
import mvpview.DepartmentsMapView
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.updateLayoutParams
import dev.chrisbanes.insetter.applyInsetter
import model.DepartmentInfoModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.profile.DepartmentsMapPresenter
import ru.obterel.android.databinding.FragmentDepartmentsMapBinding
import javax.inject.Inject
import di.DepartmentsMapComponent
import extensions.dpToPx
import extensions.hide
import extensions.isNightMode
import extensions.show

class DepartmentsMapFragment : BaseScreenFragment(), DepartmentsMapView {

    private val binding: FragmentDepartmentsMapBinding by viewBinding(FragmentDepartmentsMapBinding::bind)

    /**
     * Filled by Dagger in onCreate and also marked for Moxy; providePresenter returns this same
     * instance, so Moxy keeps the injected object.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: DepartmentsMapPresenter

    /**
     * Stays null until initMapView runs in onViewCreated, which is why the lifecycle and render
     * methods check it before use.
     */
    private var mapView: MapView? = null

    /**
     * One listener is shared by every placemark renderMarkers adds, and it finds the department
     * through the placemark's userData. It returns true so the tap counts as handled.
     */
    private val tapListener: MapObjectTapListener = MapObjectTapListener { mapObject, _ ->
        if (mapObject.userData is DepartmentInfoModel) {
            val bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheetLayoutLinear)
            // Only a tap while the sheet is closed expands it and lifts the map. A tap on another
            // marker while the sheet is open just changes the selection.
            if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                // Lift the map above the expanded bottom sheet
                binding.mapView?.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                    // Every close path sets this margin back to 0.
                    bottomMargin = 250.dpToPx()
                }

                // The hidden-state callback acts only while this is true, so the initial
                // STATE_HIDDEN set in onViewCreated does not send selectDepartment(null).
                sheetOpened = true
            }

            presenter.selectDepartment(mapObject.userData as DepartmentInfoModel)
        }
        return@MapObjectTapListener true
    }

    /**
     * True from a marker tap that opens the sheet until a close path hides it; read by
     * isSheetOpened and dismissSheet.
     */
    private var sheetOpened = false

    private fun initMapView() {
        mapView = binding.mapView
    }

    private fun setupBottomSheet() {
        val bottomSheetLL =
            binding.bottomSheetLayoutLinear
        // Pads the sheet by the navigation bar inset so its content stays above that bar.
        bottomSheetLL.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }
    }

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_departments_map
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter field is set before
        // providePresenter can read it.
        component(DepartmentsMapComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)

        // MapKit must be initialised before the map view is used, so this runs here rather than in
        // onViewCreated.
        MapKitFactory.initialize(requireActivity())
    }

    override fun onStart() {
        super.onStart()
        // The MapView and the MapKit instance are started and stopped together with the fragment.
        mapView?.onStart()
        MapKitFactory.getInstance().onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
        MapKitFactory.getInstance().onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initMapView must come first, because configureMap dereferences mapView with !!.
        initMapView()
        configureMap()
        setupBottomSheet()

        val bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheetLayoutLinear)
        // isHideable must be true for the STATE_HIDDEN on the next line to apply, so the sheet
        // starts hidden.
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // A swipe down hides the sheet as the close button does, and undoes the same.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // If the close button has already cleared sheetOpened when the hidden state
                // arrives, this branch is skipped, so the reset runs only once.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && sheetOpened) {
                    binding.mapView?.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                        bottomMargin = 0
                    }
                    presenter.selectDepartment(null)
                    sheetOpened = false
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        // The sheet starts hidden, so the map starts with no bottom margin.
        binding.mapView?.updateLayoutParams<CoordinatorLayout.LayoutParams> {
            bottomMargin = 0
        }
    }

    private fun configureMap() {
        mapView!!.map.isRotateGesturesEnabled = false
        // Night mode follows the system theme at the time the view is created.
        mapView!!.map.isNightModeEnabled = requireContext().isNightMode()
    }

    /**
     * Clears every map object, then adds one placemark for each department that has coordinates.
     * With ids 1, 2 and 3 and selectedId 2, departments 1 and 3 get the ic_marker icon and 2 gets
     * the address view. With a null selectedId, all three get the icon.
     */
    override fun renderMarkers(departmentsInfo: List<DepartmentInfoModel>, selectedId: Int?) {
        if (mapView != null) {
            Log.d(TAG, "renderMarkers: Departments: $departmentsInfo")
            mapView!!.map.mapObjects.clear()
            for (departmentInfoModel in departmentsInfo) {

                fun getPlacemark(departmentInfoModel: DepartmentInfoModel): PlacemarkMapObject? {
                    // A latitude or longitude of exactly 0.0 counts as missing. Such a department
                    // gets no placemark and is skipped by the continue below.
                    return if (departmentInfoModel.latitude != 0.0 && departmentInfoModel.longitude != 0.0) {
                        mapView!!.map.mapObjects.addEmptyPlacemark(
                            Point(
                                departmentInfoModel.latitude,
                                departmentInfoModel.longitude
                            )
                        )
                    } else {
                        Log.d(
                            TAG,
                            "renderMarkers: NPE: Latitude: ${departmentInfoModel.latitude}. Longitude: ${departmentInfoModel.longitude}"
                        )
                        return null
                    }
                }

                fun setupPlacemarkOnDefault(placemarkMapObject: PlacemarkMapObject) {
                    placemarkMapObject.setIcon(
                        ImageProvider.fromResource(
                            requireContext(),
                            R.drawable.ic_marker
                        )
                    )
                    // The anchor (0.5, 0.5) centres the icon on the coordinate.
                    placemarkMapObject.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 0.5f)))
                }

                fun setupPlacemarkOnSelection(
                    placemarkMapObject: PlacemarkMapObject,
                    departmentInfoModel: DepartmentInfoModel
                ) {
                    // The marker layout is inflated without a parent. Its container is hidden so
                    // that only the address text shows.
                    val mapCustomMarker = layoutInflater.inflate(R.layout.map_custom_marker, null)
                    mapCustomMarker.findViewById<TextView>(R.id.tv_address).text =
                        departmentInfoModel.address
                    mapCustomMarker.findViewById<View>(R.id.fl_container).hide()
                    val viewProvider =
                        ViewProvider(mapCustomMarker, true)
                    // The view is snapshotted after its address text is set, so the placemark
                    // shows the filled-in view.
                    viewProvider.snapshot()
                    placemarkMapObject.setView(viewProvider)
                    placemarkMapObject.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 0.5f)))
                }

                val placemarkMapObject = getPlacemark(departmentInfoModel) ?: continue

                val departmentId = departmentInfoModel.id

                if (selectedId == null || departmentId != selectedId) {
                    setupPlacemarkOnDefault(placemarkMapObject)
                } else {
                    setupPlacemarkOnSelection(placemarkMapObject, departmentInfoModel)
                }
                placemarkMapObject.isDraggable = false
                // tapListener reads this userData to recover the department for selectDepartment.
                placemarkMapObject.userData = departmentInfoModel
                placemarkMapObject.addTapListener(tapListener)
            }
        }
    }

    /**
     * A null department changes nothing, so the sheet keeps its last contents. Each row is shown
     * only when its data is present; for example, a blank address hides the address line.
     */
    override fun showDepartment(departmentInfo: DepartmentInfoModel?) {
        if (departmentInfo == null) {
            return
        }

        if (departmentInfo.address.isNotBlank()) {
            binding.departmentInfoAddress.text = departmentInfo.address
            binding.departmentInfoAddress.show()
        } else {
            binding.departmentInfoAddress.hide()
        }

        if (departmentInfo.workTime.isNotEmpty()) {
            binding.departmentInfoWorkTime.text = formatWorkTime(departmentInfo.workTime)
            binding.departmentInfoWorkTime.show()
        } else {
            binding.departmentInfoWorkTime.hide()
        }

        // The call button is enabled and gets a click listener only when there is a phone number.
        // Otherwise it is disabled and hidden.
        if (!departmentInfo.phone.number.isNullOrBlank()) {
            binding.departmentInfoPhone.text = departmentInfo.phone.number
            binding.call.setOnClickListener {
                dialPhone(departmentInfo.phone.number)
            }
            binding.departmentInfoPhone.show()
            binding.call.isEnabled = true
            binding.call.isClickable = true
            binding.call.show()
        } else {
            binding.departmentInfoPhone.hide()
            binding.call.isEnabled = false
            binding.call.isClickable = false
            binding.call.hide()
        }

        // The listener is set again on each call. It does the same reset as the swipe callback and
        // clears sheetOpened itself, so the callback does not run the reset a second time.
        binding.close.setOnClickListener {
            val bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheetLayoutLinear)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            binding.mapView?.updateLayoutParams<CoordinatorLayout.LayoutParams> {
                bottomMargin = 0
            }

            presenter.selectDepartment(null)
            sheetOpened = false
        }
    }

    /**
     * Joins the lines with newlines and no trailing break; ["Mon-Fri 9-18", "Sat 10-16"] becomes
     * "Mon-Fri 9-18\nSat 10-16". The result is placed into the string resource pattern.
     */
    private fun formatWorkTime(workTime: List<String>): String {
        var characters = ""
        for (index in workTime.indices) {
            val s = workTime[index]
            characters += s
            if (index != workTime.lastIndex) characters += "\n"
        }
        return requireContext().getString(R.string.departments_map_work_time_pattern, characters)
    }

    override fun showLocation(lat: Double?, lon: Double?, zoom: Float) {
        // This check only logs. Zero coordinates that are not null still move the camera below.
        if (lat == 0.0 || lon == 0.0) {
            Log.d(TAG, "showLocation: NPE: Latitude: $lat. Longitude: $lon")
        }
        if (lat != null && lon != null && mapView != null) {
            val target = Point(lat, lon)
            // A zoom of 0f keeps the current zoom; with the camera at 12, the map moves to the new
            // target at 12. Tilt and azimuth are reset to 0, and the move animates smoothly over
            // half a second.
            val zoom = if (zoom == 0f) mapView!!.map.cameraPosition.zoom else zoom
            mapView!!.map.move(
                CameraPosition(target, zoom, 0f, 0f),
                Animation(Animation.Type.SMOOTH, 0.5f),
                null
            )
        }
    }

    /**
     * Moxy calls this to get the presenter, which then receives the departments from the
     * arguments. The !! requires the fragment to have been made by newInstance, and each element
     * is cast to DepartmentInfoModel.
     */
    @ProvidePresenter
    fun providePresenter(): DepartmentsMapPresenter {
        presenter.setDepartments(requireArguments().getParcelableArray(ARG_DEPARTMENTS)!!
            .map { it as DepartmentInfoModel }
            .toMutableList()
        )
        return presenter
    }

    override fun setProgressVisible(isShow: Boolean) {
        if (isShow) {
            binding.progress.progressBar.visibility = View.VISIBLE
        } else {
            binding.progress.progressBar.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The key under which newInstance stores the department array and providePresenter reads
         * it back.
         */
        private const val ARG_DEPARTMENTS = "pro.arora.mobile.sushishef.DEPARTMENTS"
        private val TAG = "mTAG ${DepartmentsMapFragment::class.java.simpleName}"

        /**
         * The only place arguments are set, so providePresenter depends on creation through this
         * method.
         */
        fun newInstance(departments: List<DepartmentInfoModel>) =
            DepartmentsMapFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray(ARG_DEPARTMENTS, departments.toTypedArray())
                }
            }
    }

    /**
     * Read-only view of sheetOpened for callers outside the fragment.
     */
    val isSheetOpened: Boolean
        get() = sheetOpened

    /**
     * Closes through the close button's click handler, so the same margin, selection and flag
     * reset runs.
     */
    override fun dismissSheet() {
        if (sheetOpened) binding.close.performClick()
    }
}
