/*
 * Decides whether to show the next-day delivery window or dismiss the screen. On the first view
 * attach it loads today's work time. Only when both start and end times exist does it load the
 * last obtained cart, and only when that cart has a minimum delivery time does the view receive
 * all three values. Every error or missing value dismisses the view instead.
 */
package ru.obterel.android.presenter

import cart.GetLastObtainedCartUseCase
import views.DeliveryTomorrowView
import worktime.GetTodayWorkTimeDepartmentUseCase
import models.Cart
import models.WorkTime
import usecase.UseCaseCallback
import moxy.InjectViewState
import java.util.Date

@InjectViewState
class DeliveryTomorrowPresenter @javax.inject.Inject constructor(
        private val getTodayWorkTimeDepartment: GetTodayWorkTimeDepartmentUseCase,
        private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase
) : BasePresenter<DeliveryTomorrowView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadWorkTime()
    }

    private fun loadWorkTime() {
        getTodayWorkTimeDepartment.execute(object : UseCaseCallback<WorkTime> {

            override fun onSuccess(workTime: WorkTime) {
                // The nested lets form a chain: a null start or end time skips the cart load and
                // dismisses.
                workTime.startTime()?.let { startTime ->
                    workTime.endTime()?.let { endTime ->
                        loadMinimumDeliveryTime { minimumDeliveryTime ->
                            viewState.showDeliveryTime(minimumDeliveryTime, startTime, endTime)
                        }
                    } ?: viewState.dismiss()
                } ?: viewState.dismiss()
            }

            override fun onError(exception: Throwable) {
                viewState.dismiss()
            }
        }, null)
    }

    /**
     * Calls doAfter only with a non-null minimum delivery time and otherwise dismisses, so callers
     * never see null.
     */
    private fun loadMinimumDeliveryTime(doAfter: (minimumDeliveryTime: Date) -> Unit) {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {

            override fun onSuccess(result: Cart) {
                result.minimumDeliveryTime()?.let { minimumDeliveryTime ->
                    doAfter(minimumDeliveryTime)
                } ?: viewState.dismiss()
            }

            override fun onError(exception: Throwable) {
                viewState.dismiss()
            }
        }, null)
    }
}
