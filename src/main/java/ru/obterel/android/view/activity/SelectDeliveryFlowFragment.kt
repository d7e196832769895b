/*
 * Runs the delivery-address selection flow inside this fragment, with its own Router and a child
 * container. On first creation, a city already in AppCache sends it straight to the delivery
 * screen; otherwise the presenter loads delivery options while the loading and error layouts are
 * shown and hidden through the view callbacks. A wrapped injector hands this flow's router to the
 * map and city-list fragments it injects. The component must be created in onCreate before
 * getComponent is called.
 */
package ru.obterel.android.view.activity

import android.os.Bundle
import android.view.View
import base.BaseFragment
import base.viewBinding
import di.SelectCityInjector
import ru.obterel.android.databinding.FragmentWithProgressBinding
import di.HasComponent
import javax.inject.Inject
import navigation.FragmentNavigator
import navigation.Holder
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.address.view.city.SelectCityFragment
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.presenter.select_city.SelectDeliveryFlowPresenter
import views.SelectDeliveryFlowView

public class SelectDeliveryFlowFragment : BaseFragment(), HasComponent<SelectCityInjector>, SelectDeliveryFlowView {
    private val binding: FragmentWithProgressBinding by viewBinding(FragmentWithProgressBinding::bind)

    /**
     * Null until onCreate; getComponent throws before then.
     */
    private var component: SelectCityInjector? = null

    @Inject
    public lateinit var appCache: AppCache

    public override val holder: Holder = Holder()

    /** The flow's own router: the map and the city list go through it, and back on its first screen ends the flow. */
    public override val router: Router = Router(holder)

    /**
     * Screens are placed in containerId through childFragmentManager, so they live inside this
     * fragment.
     */
    override fun createNavigator() = FragmentNavigator(requireActivity(), activityRouter, containerId, childFragmentManager)

    @Inject
    @InjectPresenter
    public lateinit var presenter: SelectDeliveryFlowPresenter

    public override val layoutId: Int
        get() {
            return R.layout.fragment_with_progress
        }

    public override val containerId: Int
        get() {
            return R.id.container
        }

    /** The app's component, handing this flow's router to the map and the city list it injects. */
    private fun createComponent() {
        val appComponent = component(SelectCityInjector::class.java)
        // Delegation forwards every other inject method to the app component unchanged.
        component = object : SelectCityInjector by appComponent {
            override fun inject(fragment: SelectAddressOnMapFragment) = appComponent.inject(fragment).also { fragment.router = router }

            override fun inject(fragment: SelectCityFragment) = appComponent.inject(fragment).also { fragment.router = router }
        }
    }

    public override fun getComponent(): SelectCityInjector {
        return component!!
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The component must exist before inject, and both run before super.onCreate so that
        // appCache and presenter are set first.
        createComponent()
        component!!.inject(this)

        super.onCreate(savedInstanceState)

        // Runs only on fresh creation; after recreation the child screens are restored instead.
        if (savedInstanceState == null) {
            if (appCache.hasCity()) {
                // Posted to the decor view so that navigation runs after the current lifecycle
                // callback returns, not inside onCreate.
                requireActivity().window.decorView.post { openDeliveryScreen() }
            } else {
                presenter.loadDeliveryOptions()
            }
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Retry reruns the same loading as onCreate.
        binding.errorLayout.retryButton.setOnClickListener { proceed() }
    }

    public override fun setLoadingVisible(visible: Boolean) {
        binding.loadingLayout.root.visibility = if (visible) View.VISIBLE else View.GONE
    }

    public override fun setErrorVisible(visible: Boolean) {
        binding.errorLayout.root.visibility = if (visible) View.VISIBLE else View.GONE
    }

    public override fun openDeliveryScreen() {
        // canBack comes from the arguments set in newInstance. newRootScreen replaces this flow's
        // stack with the delivery screen.
        val canBack = requireArguments().getBoolean("pro.arora.mobile.sushishef.extra.NAVIGATION.CAN_BACK")
        router.newRootScreen(NavigationScreens.deliveryScreen(canBack, replaceRoot = false))
    }

    public override fun openNextScreen() {
        // The chosen city is sent before the list exits: the map opens with it once the list has gone.
        router.setResultListener("pro.arora.mobile.sushishef.bundle.CITY_ID") { requireActivity().window.decorView.post { openDeliveryScreen() } }
        router.navigateTo(NavigationScreens.citiesScreen(null))
    }

    @ProvidePresenter
    public fun createPresenter(): SelectDeliveryFlowPresenter {
        // Returns the Dagger-injected instance so that Moxy uses it rather than creating a new
        // presenter.
        return presenter
    }

    public fun proceed() {
        presenter.loadDeliveryOptions()
    }

    public companion object {
        /**
         * The canBack flag is stored in the arguments so that it survives recreation and is read
         * by openDeliveryScreen.
         */
        public fun newInstance(canBack: Boolean): SelectDeliveryFlowFragment {
            val fragment = SelectDeliveryFlowFragment()

            val args = Bundle()
            args.putBoolean("pro.arora.mobile.sushishef.extra.NAVIGATION.CAN_BACK", canBack)
            fragment.arguments = args

            return fragment
        }
    }
}
