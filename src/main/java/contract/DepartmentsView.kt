/*
 * Defines the departments screen's view and its view state, which wraps each call in a tagged
 * command with the AddToEndSingle strategy.
 */
package contract

import model.DepartmentInfoModel
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState

interface DepartmentsView : MvpView {
    fun showDepartments(data: List<DepartmentInfoModel>)
}

class DepartmentsViewState : CommandViewState<DepartmentsView>(), DepartmentsView {
    override fun showDepartments(data: List<DepartmentInfoModel>) = command("showDepartments", AddToEndSingle) { it.showDepartments(data) }
}
