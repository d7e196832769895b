/*
 * Adds screen conveniences on top of BaseFragment: getLayoutRes feeds layoutId, setupInsets hooks
 * into the insets call made once the view exists, and errors show as short toasts.
 */
package base

import delivery.DeliveryAddress
import ru.obterel.android.view.base.BaseActivity
import settings.CatalogPreferences

/** A base screen that names its layout with [getLayoutRes] and reaches the cart's city, analytics and catalog preferences. */
open class BaseScreenFragment : BaseFragment() {
    open fun getLayoutRes(): Int? = null

    override val layoutId: Int? get() = getLayoutRes()

    /** The city of the cart's delivery address, or an empty one. */
    fun getCityInfo(): DeliveryAddress = (requireActivity() as BaseActivity).appCache.cartAddress ?: DeliveryAddress()

    /** The analytics client of this screen. */
    fun analyticsClient(): analytics.AnalyticsScreen = analytics.AnalyticsScreen()

    /**
     * Makes a new CatalogPreferences on each call.
     */
    fun getPreferences(): CatalogPreferences = CatalogPreferences(requireContext())

    /**
     * Runs from BaseFragment.onViewCreated, so setupInsets can already reach the view.
     */
    override fun applyWindowInsets() = setupInsets()

    open fun showError(message: Int) {
        android.widget.Toast.makeText(requireContext(), message, android.widget.Toast.LENGTH_SHORT).show()
    }

    open fun showErrorMessage(error: String?) {
        // A null message shows an empty toast.
        android.widget.Toast.makeText(requireContext(), error.orEmpty(), android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Applies the system bars' insets to the fragment's views; called once its view is made. */
    open fun setupInsets() {}
}
