/*
 * Loads the departments for the user's cart and sends them to the view as mapped models, in the
 * chosen display mode. On first attach, reload reads the last obtained cart, works out a
 * department id and then fetches department info for that id. The two loads are chained through
 * callbacks, so departments is filled only after both succeed. A failure at either step hides
 * progress and shows the error state. The current view mode is kept across reloads and applied
 * again whenever new departments arrive.
 */
package ru.obterel.android.presenter.profile

import cart.GetLastObtainedCartUseCase
import departments.GetDepartmentsInfoUseCase
import models.Cart
import model.Department as DepartmentInfo
import mapper.DepartmentInfoModelMapper
import moxy.InjectViewState
import mvpview.DepartmentsInfoView
import ru.obterel.android.presenter.BasePresenter
import ru.obterel.android.view.activity.DepartmentsInfoFlowFragment
import usecase.UseCaseCallback
import javax.inject.Inject

@InjectViewState
class DepartmentsInfoPresenter @Inject constructor(
    private val lastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val departmentsInfoUseCase: GetDepartmentsInfoUseCase,
    private val departmentInfoModelMapper: DepartmentInfoModelMapper
) : BasePresenter<DepartmentsInfoView>() {
    private var departmentId = 0
    private var departments: List<DepartmentInfo> = emptyList()
    /**
     * Starts in MAP mode and keeps the last chosen mode, so reloaded data appears in that same
     * mode.
     */
    private var currentDisplayType = DepartmentsInfoFlowFragment.ViewMode.MAP

    val displayType: DepartmentsInfoFlowFragment.ViewMode
        get() = currentDisplayType

    private fun loadCartDepartmentId() {
        viewState.setProgressVisible(true)
        lastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(cart: Cart) {
                viewState.setErrorVisible(false)
                // A missing or zero id falls back to the default department
                departmentId = cart.departmentId?.takeIf { it != 0 } ?: DEFAULT_DEPARTMENT
                // loadDepartments reads departmentId, so it must run only after the id is
                // assigned; for example, a null or 0 id requests department 1, while 7 requests 7.
                loadDepartments()
            }

            override fun onError(e: Throwable) {
                viewState.setProgressVisible(false)
                viewState.setErrorVisible(true)
            }
        }, null)
    }

    private fun loadDepartments() {
        departmentsInfoUseCase.execute(object : UseCaseCallback<List<DepartmentInfo>> {
            override fun onSuccess(departmentInfo: List<DepartmentInfo>) {
                departments = departmentInfo
                // Reuses setDisplayType to push the newly stored list to the view in the current
                // mode.
                setDisplayType(currentDisplayType)
                viewState.setErrorVisible(false)
                viewState.setProgressVisible(false)
            }

            override fun onError(e: Throwable) {
                viewState.setProgressVisible(false)
                viewState.setErrorVisible(true)
            }
        }, departmentId)
    }

    fun reload() {
        viewState.setProgressVisible(true)
        loadCartDepartmentId()
    }

    fun setDisplayType(type: DepartmentsInfoFlowFragment.ViewMode) {
        currentDisplayType = type
        // Maps the whole stored list on every call, so before the first successful load the view
        // gets an empty list.
        viewState.showDepartments(type, departmentInfoModelMapper.map(departments))
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        reload()
    }

    companion object {
        private const val DEFAULT_DEPARTMENT = 1
    }
}
