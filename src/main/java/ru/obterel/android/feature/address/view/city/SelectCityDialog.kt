/*
 * City picker shown as a dialog. It forwards search text, city taps and back presses to
 * SelectCityPresenter and carries out the presenter's view commands: list contents, loader, error,
 * title and selected row. Dependencies are injected before super.onCreate, because createPresenter
 * reads the injected presenter field. A chosen city leaves through the Fragment Result API, and
 * then the dialog dismisses itself.
 */
package ru.obterel.android.feature.address.view.city

import navigation.Router
import base.BaseDialogFragment
import base.viewBinding
import cities.CitiesView
import adapters.CityAdapter
import models.City
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCitiesBinding
import di.SelectCityInjector
import extensions.hide
import extensions.show
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class SelectCityDialog : BaseDialogFragment(), CitiesView {

    /**
     * Fixed page size that the presenter reads through getPageSize.
     */
    private val pageSize = 16

    companion object {
        /**
         * A null selection leaves the argument out, so createPresenter later falls back to -1.
         * Arguments are always set, even when empty, so requireArguments does not throw.
         */
        fun newInstance(currentSelection: Int?): SelectCityDialog {
            val fragment = SelectCityDialog()
            val args = Bundle(1)
            currentSelection?.let {
                args.putInt("ARG_CURRENT_SELECTED_CITY_ID", it)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private val binding: FragmentCitiesBinding by viewBinding(FragmentCitiesBinding::bind)
    /**
     * Created on first use and held by the fragment rather than the binding, so the same adapter
     * is re-attached if the view is recreated.
     */
    private val adapter by lazy { CityAdapter(::onCityClick) }

    @Inject
    lateinit var router: Router

    private fun onCityClick(cityId: Int) {
        presenter.selectCity(cityId)
    }

    private fun onBackClickListener(v: View) {
        onBackClick()
    }

    private fun onClearClick(v: View) {
        // Setting empty text fires onTextChanged, which runs a search with an empty query and
        // hides the clear icon.
        binding.searchInput.setText("")
    }

    fun onBackClick() {
        presenter.onBackClick()
    }

    /**
     * An empty result clears the list and shows the not-found label. Otherwise the adapter gets a
     * copy made by toList, and the label is hidden.
     */
    override fun showCities(cities: List<City>) {
        if (cities.isEmpty()) {
            adapter.setItems(emptyList())
            binding.cityNotFound.show()
        } else {
            adapter.setItems(cities.toList())
            binding.cityNotFound.hide()
        }
    }

    override fun setTitleVisible(isVisible: Boolean) {
        binding.titleContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Publishes the id under a fixed request key, with the id stored under a bundle key, then
     * closes the dialog. Only a listener registered for that request key receives it.
     */
    override fun onCitySelected(cityId: Int) {
        setFragmentResult(
            "pro.arora.mobile.sushishef.request.CITY_ID",
            bundleOf("pro.arora.mobile.sushishef.bundle.CITY_ID" to cityId)
        )
        dismiss()
    }

    override fun setSelectedCity(cityId: Int) {
        adapter.setSelectedCityId(cityId)
    }

    override fun getLayoutResId(): Int? {
        return R.layout.fragment_cities
    }

    override fun setLoaderVisible(value: Boolean) {
        binding.loaderLayout.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun getPageSize(): Int {
        return pageSize
    }

    /**
     * The dialog never asks for location permission.
     */
    override fun requestLocationIfNeeded() {}

    override fun setErrorVisible(value: Boolean) {
        binding.errorLayout.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so that presenter is set by the time createPresenter
        // reads it.
        getComponent(SelectCityInjector::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * canBack is ignored, and back always navigates to the address screen.
     */
    override fun handleBack(canBack: Boolean) {
        router.navigateTo(NavigationScreens.addressScreen())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.citiesList.setLayoutManager(LinearLayoutManager(requireContext()))
        binding.citiesList.setAdapter(adapter)
        binding.loaderLayout.backButton.setOnClickListener(::onBackClickListener)

        // Combining no-suggestions with the visible-password variation keeps the keyboard from
        // offering suggestions while a city name is typed.
        binding.searchInput.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every change, including the empty text left by the clear button, starts a presenter
            // search. The clear icon is visible only while the field has text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.search(s.toString())
                if (s.isNullOrEmpty()) {
                    binding.clearIcon.hide()
                } else {
                    binding.clearIcon.show()
                }
            }
        })
        binding.clearIcon.setOnClickListener(::onClearClick)
    }

    /**
     * Reached through the binder's providePresenter. It configures the already injected presenter
     * with the current city id, or -1 when newInstance got null, and returns that same instance
     * instead of building a new one.
     */
    @ProvidePresenter
    fun createPresenter(): SelectCityPresenter {
        presenter.setCurrentCityId(requireArguments().getInt("ARG_CURRENT_SELECTED_CITY_ID", -1))
        return presenter
    }

    /**
     * Set by injection in onCreate, then reassigned by the binder's bind with the instance Moxy
     * keeps.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SelectCityPresenter
}
