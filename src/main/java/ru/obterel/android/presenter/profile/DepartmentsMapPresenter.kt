/*
 * Centres a map of departments and tracks the selected one. The department list must be handed in
 * through setDepartments before the first attach for its markers to be drawn there. On attach, the
 * markers are drawn and then the device location is requested. If the location fails, a default
 * location is stored and the map falls back to the current city; if the city also fails, it falls
 * back to the first department. Selecting a department redraws the markers and zooms in on it,
 * while clearing the selection goes back to the city view.
 */
package ru.obterel.android.presenter.profile

import city.GetCurrentCityUseCase
import models.City
import geolocation.GetCurrentLocationUseCase
import location.DomainLocation
import moxy.InjectViewState
import mvpview.DepartmentsMapView
import ru.obterel.android.presenter.BasePresenter
import model.DepartmentInfoModel
import usecase.UseCaseCallback
import javax.inject.Inject

@InjectViewState
class DepartmentsMapPresenter @Inject constructor(
    private val currentLocationUseCase: GetCurrentLocationUseCase,
    private val currentCityUseCase: GetCurrentCityUseCase
) : BasePresenter<DepartmentsMapView>() {
    private var currentLocation: DomainLocation? = null
    private var selectedDepartment: DepartmentInfoModel? = null
    private var departments: List<DepartmentInfoModel> = emptyList()

    private fun loadCurrentCity() {
        currentCityUseCase.execute(object : UseCaseCallback<City> {
            override fun onSuccess(t: City) {
                viewState.showLocation(t.latitude, t.longitude, DEFAULT_MAP_ZOOM)
                viewState.setProgressVisible(false)
            }

            override fun onError(e: Throwable) {
                currentLocation = DomainLocation.createDefault()
                viewState.setProgressVisible(false)
                // With no departments, the map stays where it is after progress is hidden.
                val department: DepartmentInfoModel = departments.firstOrNull() ?: return
                viewState.showLocation(department.latitude, department.longitude, DEFAULT_MAP_ZOOM)
            }
        }, null)
    }

    private fun loadCurrentLocation() {
        viewState.setProgressVisible(true)
        currentLocationUseCase.execute(object : UseCaseCallback<DomainLocation> {
            override fun onSuccess(domainLocation: DomainLocation) {
                currentLocation = domainLocation
                viewState.showLocation(
                    domainLocation.latitude,
                    domainLocation.longitude,
                    DEFAULT_MAP_ZOOM
                )
                viewState.setProgressVisible(false)
            }

            override fun onError(e: Throwable) {
                currentLocation = DomainLocation.createDefault()
                // Progress stays visible here and is hidden by either branch of the city lookup.
                loadCurrentCity()
            }
        }, null)
    }

    private fun showDepartments(departmentsInfo: List<DepartmentInfoModel>) {
        // An empty list draws nothing, so the view keeps whatever markers it already had.
        if (departmentsInfo.isEmpty()) {
            return
        }
        viewState.renderMarkers(departmentsInfo, -1)
    }

    fun selectDepartment(departmentInfo: DepartmentInfoModel?) {
        selectedDepartment = departmentInfo
        // Markers are redrawn from the stored list, not from any list the caller holds, and a null
        // selection passes a null id.
        viewState.renderMarkers(departments, selectedDepartment?.id)
        if (selectedDepartment == null) {
            // Clearing the selection returns to the current city at the wider zoom, or to the
            // first department if the city lookup fails.
            loadCurrentCity()
        } else {
            viewState.showLocation(
                departmentInfo?.latitude,
                selectedDepartment?.longitude,
                SELECTED_DEPARTMENT_MAP_ZOOM
            )
        }
        // Called at once on both paths, so on the null path the view learns of the cleared
        // selection before the city lookup completes.
        viewState.showDepartment(selectedDepartment)
    }

    fun setDepartments(departmentInfo: List<DepartmentInfoModel>) {
        departments = departmentInfo
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        showDepartments(departments)
        loadCurrentLocation()
    }

    companion object {
        private val TAG = "mTAG " + DepartmentsMapPresenter::class.java.simpleName
        /**
         * 11 is used for the location and city views, and 14 zooms closer on a single selected
         * department.
         */
        private const val DEFAULT_MAP_ZOOM = 11.0f
        private const val SELECTED_DEPARTMENT_MAP_ZOOM = 14.0f
    }
}
