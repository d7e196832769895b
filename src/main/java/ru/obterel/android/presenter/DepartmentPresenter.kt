package ru.obterel.android.presenter

import views.DepartmentView
import info.DepartmentInfoModel
import moxy.InjectViewState

@InjectViewState
class DepartmentPresenter : BasePresenter<DepartmentView>() {

    private var departmentInfo: List<DepartmentInfoModel> = emptyList()

    /**
     * Must be called before the first view attach; later calls aren't shown.
     */
    fun setDepartmentInfo(departmentInfo: List<DepartmentInfoModel>) {
        this.departmentInfo = departmentInfo
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Shows an empty list if setDepartmentInfo was never called.
        viewState.showDepartments(departmentInfo)
    }
}
