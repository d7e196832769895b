/*
 * Full-screen city picker that shares the dialog's search list and presenter wiring but returns
 * its result through the router, using sendResult and then exit. It can also ask for location
 * permission. When the presenter calls requestLocationIfNeeded and neither fine nor coarse
 * location is granted, the launcher registered in onCreate requests both. If either is granted,
 * the screen navigates to the address screen. Injection runs before super.onCreate, so
 * createPresenter can use the injected presenter.
 */
package ru.obterel.android.feature.address.view.city

import navigation.Router
import base.BaseScreenFragment
import base.viewBinding
import dev.chrisbanes.insetter.applyInsetter
import cities.CitiesView
import adapters.CityAdapter
import contracts.PermissionRequestContract
import models.City
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCitiesBinding
import di.SelectCityInjector
import extensions.hide
import extensions.show
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class SelectCityFragment : BaseScreenFragment(), CitiesView {

    companion object {
        /**
         * A null selection omits the argument, and createPresenter then reads the default -1.
         */
        fun newInstance(currentSelection: Int?): SelectCityFragment {
            val fragment = SelectCityFragment()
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
     * Lazily built once per fragment, so view recreation reuses the same adapter and click
     * callback.
     */
    private val adapter by lazy { CityAdapter(::onCityClick) }

    /**
     * Fills the router property declared by BaseScreenFragment, so base-class code and this screen
     * share the injected instance.
     */
    @Inject
    override lateinit var router: Router

    /**
     * Registered in onCreate. Calls made before registration are skipped by the isInitialized
     * check in requestLocationPermission.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Either permission is enough, so coarse-only access counts as granted.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun onCityClick(cityId: Int) {
        presenter.selectCity(cityId)
    }

    /**
     * A missing or false entry counts as denied. Only a grant of fine or coarse location moves on,
     * through handleBack, to the address screen. A denial leaves the user on this screen.
     */
    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            handleBack(true)
        }
    }

    private fun onBackClickListener(v: View) {
        onBackClick()
    }

    /**
     * Emptying the field triggers onTextChanged, which searches with an empty query and hides the
     * clear icon.
     */
    private fun onClearClick(v: View) {
        binding.searchInput.setText("")
    }

    fun onBackClick() {
        presenter.onBackClick()
    }

    /**
     * Empty results clear the list and show the not-found label. A non-empty result is copied with
     * toList before it reaches the adapter.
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
     * Sends the id as a router result under the bundle key string, then leaves this screen.
     */
    override fun onCitySelected(cityId: Int) {
        router.sendResult("pro.arora.mobile.sushishef.bundle.CITY_ID", cityId)
        router.exit()
    }

    override fun setSelectedCity(cityId: Int) {
        adapter.setSelectedCityId(cityId)
    }

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_cities
    }

    override fun setLoaderVisible(value: Boolean) {
        binding.loaderLayout.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Adds system-inset padding to the title on top of the insets the base class sets up.
     */
    override fun setupInsets() {
        super.setupInsets()
        binding.selectCityTitle.applyInsetter {
            type(false, false, true) {
                padding()
            }
        }
    }

    /**
     * Called by the presenter. It does nothing when location access is already granted.
     */
    override fun requestLocationIfNeeded() {
        if (!hasLocationPermission())
            requestLocationPermission()
    }

    override fun setErrorVisible(value: Boolean) {
        binding.errorLayout.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Injection precedes super.onCreate so the presenter exists for createPresenter. The launcher
     * is registered here because the Activity Result API accepts registration only while the
     * fragment is being created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        getComponent(SelectCityInjector::class.java).inject(this)
        super.onCreate(savedInstanceState)
        requestPermissionLauncher = registerForActivityResult(PermissionRequestContract()) { permissions ->
            onPermissionResult(permissions)
        }
    }

    /**
     * If the launcher is not registered yet, the request is dropped rather than throwing on the
     * lateinit property.
     */
    private fun requestLocationPermission() {
        if (::requestPermissionLauncher.isInitialized) {
            requestPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    /**
     * The canBack flag is ignored, and both back presses and permission grants navigate to the
     * address screen.
     */
    override fun handleBack(canBack: Boolean) {
        router.navigateTo(NavigationScreens.addressScreen())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.citiesList.setLayoutManager(LinearLayoutManager(requireContext()))
        binding.citiesList.setAdapter(adapter)
        binding.loaderLayout.backButton.setOnClickListener(::onBackClickListener)

        // No-suggestions combined with the visible-password variation keeps keyboard suggestions
        // off in the search field.
        binding.searchInput.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each text change, including clearing, becomes a presenter search. The clear icon
            // shows only while the field has text.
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
     * Invoked through the binder's providePresenter. It gives the injected presenter the current
     * city id, or -1 when no selection was passed, and returns the same instance.
     */
    @ProvidePresenter
    fun createPresenter(): SelectCityPresenter {
        presenter.setCurrentCityId(requireArguments().getInt("ARG_CURRENT_SELECTED_CITY_ID", -1))
        return presenter
    }

    /**
     * Injected in onCreate, then reassigned by the binder's bind with the presenter instance Moxy
     * holds.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SelectCityPresenter
}
