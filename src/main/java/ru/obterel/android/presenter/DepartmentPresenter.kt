/*
 * Holds a department list supplied by the caller and shows it when the first view attaches.
 */
package ru.obterel.android.presenter

import contract.DepartmentsView
import model.DepartmentInfoModel
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class DepartmentPresenter @Inject constructor() : BasePresenter<DepartmentsView>() {

    private var departmentInfo: List<DepartmentInfoModel> = emptyList()

    /**
     * Must be called before the first view attach; otherwise the empty default list is shown.
     */
    fun setDepartmentInfo(departmentInfo: List<DepartmentInfoModel>) {
        this.departmentInfo = departmentInfo
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showDepartments(departmentInfo)
    }
}
