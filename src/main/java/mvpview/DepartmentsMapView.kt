/*
 * Declares the departments map's view calls and their Moxy view state. Markers, the shown
 * department, the camera and the progress each keep their latest value for views attached later,
 * while closing the sheet is one-shot.
 */
package mvpview

import model.DepartmentInfoModel
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution

interface DepartmentsMapView : MvpView {
    /**
     * selectedId may be null.
     */
    fun renderMarkers(departmentsInfo: List<DepartmentInfoModel>, selectedId: Int?)
    /**
     * Null may be passed.
     */
    fun showDepartment(departmentInfo: DepartmentInfoModel?)
    /**
     * lat and lon may be null.
     */
    fun showLocation(lat: Double?, lon: Double?, zoom: Float)
    fun setProgressVisible(isShow: Boolean)
    fun dismissSheet()
}

class DepartmentsMapViewState : CommandViewState<DepartmentsMapView>(), DepartmentsMapView {
    override fun renderMarkers(departmentsInfo: List<DepartmentInfoModel>, selectedId: Int?) =
        command("renderMarkers", AddToEndSingle) { it.renderMarkers(departmentsInfo, selectedId) }
    /**
     * A null department is kept like any other value, so the last call decides what a reattached
     * view shows.
     */
    override fun showDepartment(departmentInfo: DepartmentInfoModel?) = command("showDepartment", AddToEndSingle) { it.showDepartment(departmentInfo) }
    /**
     * Only the last camera position is replayed.
     */
    override fun showLocation(lat: Double?, lon: Double?, zoom: Float) = command("showLocation", AddToEndSingle) { it.showLocation(lat, lon, zoom) }
    override fun setProgressVisible(isShow: Boolean) = command("setProgressVisible", AddToEndSingle) { it.setProgressVisible(isShow) }
    /**
     * One-shot, so a recreated view does not close its sheet again.
     */
    override fun dismissSheet() = command("dismissSheet", OneExecution) { it.dismissSheet() }
}
