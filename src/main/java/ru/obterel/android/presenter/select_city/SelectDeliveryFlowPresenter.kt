/*
 * Picks where the delivery flow goes from the number of cities that the delivery use case returns.
 * loadDeliveryOptions shows loading and fetches a pair of cities and delivery options, but only
 * the cities are read. Exactly one city opens the delivery screen directly, none shows the error,
 * and more than one opens the next screen and clears the error. Any failure hides loading and
 * shows the error.
 */
package ru.obterel.android.presenter.select_city

import city.DeliveryUseCase
import delivery.DeliveryOption
import javax.inject.Inject
import models.City
import moxy.InjectViewState
import views.SelectDeliveryFlowView
import ru.obterel.android.presenter.BasePresenter
import usecase.UseCaseCallback

@InjectViewState
class SelectDeliveryFlowPresenter @Inject constructor(private val deliveryUseCase: DeliveryUseCase) : BasePresenter<SelectDeliveryFlowView>() {
    private fun fetchDeliveryOptions() {
        viewState.setLoadingVisible(true)
        deliveryUseCase.execute(object : UseCaseCallback<Pair<List<City>, List<DeliveryOption>>> {
            override fun onSuccess(data: Pair<List<City>, List<DeliveryOption>>) {
                val cities = data.first
                viewState.setLoadingVisible(false)
                if (cities.size == 1) {
                    viewState.openDeliveryScreen()
                    return
                }
                if (cities.isEmpty()) {
                    viewState.setErrorVisible(true)
                    return
                }
                // Reached only with two or more cities; for example, 3 cities pass both checks
                // above and open the next screen.
                viewState.openNextScreen()
                viewState.setErrorVisible(false)
            }

            override fun onError(e: Throwable) {
                viewState.setLoadingVisible(false)
                viewState.setErrorVisible(true)
            }

        }, null)
    }

    fun loadDeliveryOptions() {
        fetchDeliveryOptions()
    }
}
