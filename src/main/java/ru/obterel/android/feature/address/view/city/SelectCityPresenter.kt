/*
 * Loads the city list when the view first attaches and keeps it in memory for local filtering. On
 * a choice, it tells the backend the cart's new city before changing anything locally. Only after
 * the backend accepts does it push the returned cart to CartSubject, save the city and an address
 * at the city's coordinates in the cache, and mark the city in the view. Both network calls share
 * onMain, so errors arrive as API errors on the main thread, and both subscriptions go into
 * compositeDisposable.
 */
package ru.obterel.android.feature.address.view.city

import cart.CartSubject
import cart.sharedCartToken
import cities.CitiesView
import delivery.DeliveryAddress
import errors.asApiError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import models.City
import moxy.InjectViewState
import request.CityBody
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.presenter.BasePresenter

/** The city list (GET cities/list); a chosen city becomes the cart's (POST cart/city). */
@InjectViewState
class SelectCityPresenter @Inject constructor(
    private val api: ApiMethods,
    private val cache: AppCache,
    private val cartSubject: CartSubject
) : BasePresenter<CitiesView>() {
    /**
     * Stays -1 until setCurrentCityId is called. It is read only when the list arrives, so setting
     * it before the answer is enough.
     */
    private var currentCityId = -1
    /**
     * The last loaded list. search filters it and selectCity looks ids up in it, so both act on
     * nothing before it loads.
     */
    private var cities: List<City> = emptyList()

    fun setCurrentCityId(cityId: Int) {
        currentCityId = cityId
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadCities()
    }

    private fun <T> Single<T>.onMain() = onErrorResumeNext { e: Throwable -> Single.error(e.asApiError()) }
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    private fun loadCities() {
        viewState.setLoaderVisible(true)
        viewState.setErrorVisible(false)
        compositeDisposable.add(api.cities().onMain().subscribe({ result ->
            cities = result.cities
            viewState.setLoaderVisible(false)
            viewState.setTitleVisible(true)
            viewState.showCities(cities)
            viewState.setSelectedCity(currentCityId)
            viewState.requestLocationIfNeeded()
        }, {
            viewState.setLoaderVisible(false)
            viewState.setErrorVisible(true)
        }))
    }

    fun search(query: String) {
        // Case-insensitive substring match on the trimmed query; a blank query shows the whole
        // list.
        viewState.showCities(cities.filter { it.name.contains(query.trim(), ignoreCase = true) })
    }

    fun selectCity(cityId: Int) {
        // An id not in the loaded list, for example before the list arrives, does nothing.
        val city = cities.firstOrNull { it.id == cityId } ?: return
        viewState.setLoaderVisible(true)
        compositeDisposable.add(api.selectCity(cache.sharedCartToken(), CityBody(cityId)).onMain().subscribe({ response ->
            viewState.setLoaderVisible(false)
            // An empty body leaves CartSubject untouched, but the city is still saved below.
            response.body()?.let(cartSubject::onNext)
            cache.setCityId(cityId)
            cache.setCartAddress(DeliveryAddress(city.id, city.name, latitude = city.latitude, longitude = city.longitude))
            currentCityId = cityId
            viewState.setSelectedCity(cityId)
            viewState.onCitySelected(cityId)
        }, {
            // A failed choice shows the same error view as a failed load and leaves the cache
            // unchanged.
            viewState.setLoaderVisible(false)
            viewState.setErrorVisible(true)
        }))
    }

    fun onBackClick() {
        viewState.handleBack(true)
    }
}

/**
 * Gives Moxy a new CitiesViewState for this presenter's view.
 */
class `SelectCityPresenter$$ViewStateProvider` : moxy.ViewStateProvider() {
    override fun getViewState(): moxy.viewstate.MvpViewState<out moxy.MvpView> = cities.CitiesViewState()
}
