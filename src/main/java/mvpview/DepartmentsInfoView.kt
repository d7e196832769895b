/*
 * Declares the departments screen's view calls and their Moxy view state. Every call keeps only
 * its latest value, so a recreated view shows the same state again.
 */
package mvpview

import model.DepartmentInfoModel
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import ru.obterel.android.view.activity.DepartmentsInfoFlowFragment

interface DepartmentsInfoView : MvpView {
    /** Shows the error view with its retry button. */
    fun setErrorVisible(value: Boolean)
    /**
     * Shows or hides the progress indicator.
     */
    fun setProgressVisible(value: Boolean)
    /**
     * The mode goes with the list, so each list is shown in the way it was asked for.
     */
    fun showDepartments(type: DepartmentsInfoFlowFragment.ViewMode, departments: List<DepartmentInfoModel>)
}

/**
 * The three tags differ, so the error, progress and list states are each kept on their own.
 */
class DepartmentsInfoViewState : CommandViewState<DepartmentsInfoView>(), DepartmentsInfoView {
    override fun setErrorVisible(value: Boolean) = command("setErrorVisible", AddToEndSingle) { it.setErrorVisible(value) }
    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", AddToEndSingle) { it.setProgressVisible(value) }
    override fun showDepartments(type: DepartmentsInfoFlowFragment.ViewMode, departments: List<DepartmentInfoModel>) =
        command("showDepartments", AddToEndSingle) { it.showDepartments(type, departments) }
}
