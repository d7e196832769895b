/*
 * Shows the user the cart total and the cached banknotes so they can choose which change they
 * need. On first attach it loads the last obtained cart. It then requests the localization
 * settings and shows the total converted to Float together with the banknotes from AppCache.
 * Success and failure of that settings request show the same thing, while a failed cart load shows
 * an error instead. setChange stores the chosen change in AppCache and closes the view after a
 * delay.
 */
package ru.obterel.android.presenter

import cart.GetLastObtainedCartUseCase
import views.CartChangeView
import localization.GetLocalizationSettingsUseCase
import models.Cart
import settings.LocalizationSettings
import usecase.UseCaseCallback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import moxy.InjectViewState
import ru.obterel.android.data.cache.AppCache

@InjectViewState
class CartChangePresenter @Inject constructor(
    private val appCache: AppCache,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val getLocalizationSettingsUseCase: GetLocalizationSettingsUseCase
) : BasePresenter<CartChangeView>() {

    private fun loadLocalizedPrice(price: Float) {
        val callback: UseCaseCallback<LocalizationSettings> = object: UseCaseCallback<LocalizationSettings> {
            override fun onSuccess(settings: LocalizationSettings) {
                viewState.showChange(price, appCache.getBanknotes())
            }

            // Without localization settings the price is still shown.
            override fun onError(e: Throwable) {
                viewState.showChange(price, appCache.getBanknotes())
            }
        }

        getLocalizationSettingsUseCase.execute(callback, null)
    }

    private fun loadCart() {
        val callback: UseCaseCallback<Cart> = object : UseCaseCallback<Cart> {
            override fun onSuccess(cart: Cart) {
                // The total is converted with toFloat before display, so any fractional precision
                // beyond Float is lost.
                loadLocalizedPrice(cart.total.toFloat())
            }

            override fun onError(e: Throwable) {
                viewState.showError()
            }

        }

        getLastObtainedCartUseCase.execute(callback, null)
    }

    fun setChange(change: String) {
        // toInt throws NumberFormatException on non-integer text. For example, "500" is stored as
        // 500, while "500.0" or an empty string throws before anything is stored.
        appCache.setCartPayChange(change.toInt())
        // The view closes 1500 ms after the change is stored. The subscription goes
        // to setDisposable.
        val timer = Observable.timer(1500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        setDisposable(timer.subscribe {
            viewState.close()
        })
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadCart()
    }
}
