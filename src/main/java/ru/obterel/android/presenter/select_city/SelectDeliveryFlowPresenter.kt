package ru.obterel.android.presenter.select_city

import city.DeliveryUseCase
import delivery.DeliveryOption
import domain.City
import mvpview.SelectDeliveryFlowView
import ru.obterel.android.presenter.BasePresenter
import usecase.UseCaseCallback

class SelectDeliveryFlowPresenter(private val deliveryUseCase: DeliveryUseCase) : BasePresenter<SelectDeliveryFlowView>() {
    /**
     * Only the city list from the result is read here; the delivery options are not used.
     */
    private fun fetchDeliveryOptions() {
        viewState!!.showLoading(true)
        deliveryUseCase.execute(object : UseCaseCallback<Pair<List<City>, List<DeliveryOption>>> {
            override fun onSuccess(data: Pair<List<City>, List<DeliveryOption>>) {
                val cities = data.first
                viewState!!.showLoading(false)
                // One city skips city selection, no cities shows an error, and two or more show
                // the city list.
                if (cities.size == 1) {
                    viewState.showSingleCityFlow()
                    return
                }
                if (cities.isEmpty()) {
                    viewState!!.showError(true)
                    return
                }
                viewState.showCitySelection()
                viewState!!.showError(false)
            }

            override fun onError(e: Throwable) {
                viewState!!.showLoading(false)
                viewState!!.showError(true)
            }

        }, null)
    }

    fun loadDeliveryOptions() {
        fetchDeliveryOptions()
    }
}
