/*
 * The city screen's view contract and its view state. The state records every call as a named
 * command under a strategy. Calls that describe state (the list, visibility, selection) use
 * AddToEndSingle. One-off events (choosing a city, asking for location, going back) use
 * OneExecution.
 */
package cities

import models.City
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution

/** The searchable city list, as a screen or a dialog. */
interface CitiesView : MvpView {
    fun showCities(cities: List<City>)
    fun setTitleVisible(isVisible: Boolean)
    fun onCitySelected(cityId: Int)
    fun setSelectedCity(cityId: Int)
    fun setLoaderVisible(value: Boolean)
    fun requestLocationIfNeeded()
    fun setErrorVisible(value: Boolean)
    fun handleBack(canBack: Boolean)
    /**
     * This call has a default body and is not routed through CitiesViewState.
     */
    fun getPageSize(): Int = 0
}

/**
 * Each override forwards its arguments in a closure, keyed by the method's name.
 */
class CitiesViewState : CommandViewState<CitiesView>(), CitiesView {
    override fun showCities(cities: List<City>) = command("showCities", AddToEndSingle) { it.showCities(cities) }
    override fun setTitleVisible(isVisible: Boolean) = command("setTitleVisible", AddToEndSingle) { it.setTitleVisible(isVisible) }
    override fun onCitySelected(cityId: Int) = command("onCitySelected", OneExecution) { it.onCitySelected(cityId) }
    override fun setSelectedCity(cityId: Int) = command("setSelectedCity", AddToEndSingle) { it.setSelectedCity(cityId) }
    override fun setLoaderVisible(value: Boolean) = command("setLoaderVisible", AddToEndSingle) { it.setLoaderVisible(value) }
    override fun requestLocationIfNeeded() = command("requestLocationIfNeeded", OneExecution) { it.requestLocationIfNeeded() }
    override fun setErrorVisible(value: Boolean) = command("setErrorVisible", AddToEndSingle) { it.setErrorVisible(value) }
    override fun handleBack(canBack: Boolean) = command("handleBack", OneExecution) { it.handleBack(canBack) }
}
