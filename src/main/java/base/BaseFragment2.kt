package base

import delivery.DeliveryAddress
import ru.obterel.android.view.base.BaseActivity
import settings.CatalogPreferences

/** A base fragment that names its layout with [getLayoutRes]. */
open class BaseFragment2 : BaseFragment() {
    open fun getLayoutRes(): Int? = null

    override val layoutId: Int? get() = getLayoutRes()

    /** The city of the cart's delivery address, or an empty one. */
    fun getCityInfo(): DeliveryAddress = (requireActivity() as BaseActivity).appCache.cartAddress ?: DeliveryAddress()

    /** The analytics client of this screen. */
    fun analyticsClient(): analytics.AnalyticsScreen = analytics.AnalyticsScreen()

    fun getPreferences(): CatalogPreferences = CatalogPreferences(requireContext())

    override fun applyWindowInsets() = setupInsets()

    /** Applies the system bars' insets to the fragment's views; called once its view is made. */
    open fun setupInsets() {}
}
