/*
 * Picks the first screen at launch. Settings are fetched first: a forced update shows the exit
 * dialog, an unshown tutorial opens the programs screen, and otherwise the cart is loaded. The
 * cart's item count then chooses between the main and delivery screens. Errors do not stop the
 * launch, since a settings failure still loads the cart and a cart failure opens main.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import cart.ObtainCartUseCase
import models.Cart
import moxy.InjectViewState
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import settings.Settings
import usecases.SettingsUseCase
import views.LaunchView

/**
 * @suppress
 */
@InjectViewState
class LaunchPresenter @Inject constructor(
    private val cache: AppCache,
    private val settingsUseCase: SettingsUseCase,
    private val cartUseCase: ObtainCartUseCase
) : BasePresenter<LaunchView>() {

    fun checkSettings() {
        settingsUseCase.execute(object : UseCaseCallback<Settings> {
            override fun onSuccess(result: Settings) {
                when {
                    // The forced update is checked before the tutorial, so it wins when both
                    // apply.
                    result.isForceUpdate -> viewState.showExitDialog()
                    !cache.isTutorialShown -> viewState.showPrograms(
                        result.isPromoEnabled,
                        result.bonusCodes?.isEnabled ?: false
                    )
                    else -> loadCart()
                }
            }

            override fun onError(error: Throwable) {
                loadCart()
            }

        }, null)
    }

    private fun loadCart() {
        cartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                // -1 marks an unset city; the cart's city is stored only then, and -1 is kept when
                // the cart has none.
                if (cache.getCityId() == -1) {
                    cache.setCityId(result.cityId ?: -1)
                }

                // itemCount is a string, and only exactly "0" opens main; any other value opens
                // delivery.
                when (result.itemCount) {
                    "0" -> viewState.openMain()
                    else -> viewState.openDelivery()
                }
            }

            override fun onError(error: Throwable) {
                viewState.openMain()
            }
        }, ObtainCartUseCase.Params(true))
    }
}
