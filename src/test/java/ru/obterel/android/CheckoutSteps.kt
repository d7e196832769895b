package ru.obterel.android

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import delivery.DeliveryAddress
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.fragment.CartConfirmationFragment
import ru.obterel.android.view.fragment.CartDeliveryFragment

/** The way to the checkout a user takes from the app's start, shared by the checkout and payment tests. */

private val cache get() = AppCache(RuntimeEnvironment.getApplication())
private val token get() = cache.userUuid

/** A cart in Екатеринбург with [lines] (dish to count) and chopsticks, kept by the backend from an earlier visit. */
fun cartOf(vararg lines: Pair<Int, Int>) {
    postJson("cart/city", token, """{"cityId": 1}""")
    lines.forEach { (id, count) -> postJson("cart/product", token, """{"productId": $id, "count": $count}""") }
    postJson("cart/additionalProducts", token, """{"items": [{"id": 511, "count": 1}]}""")
}

/**
 * The app from its start on that cart: the launch opens the map at the address the device last chose, where
 * delivery there, or pickup at the city's restaurant, is confirmed.
 */
fun launchAndConfirm(pickup: Boolean): MainActivity {
    cache.markTutorialShown()
    cache.setCartAddress(DeliveryAddress(cityId = 1, cityName = "Екатеринбург", street = "ул. Малышева", latitude = 56.8349, longitude = 60.599))
    val activity = launchApp().get()
    assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
    val map = activity.screen!!.requireView()
    val place = map.findViewById<TextView>(R.id.deliveryTypeButton)
    if (pickup) {
        val types = map.findViewById<RadioGroup>(R.id.deliveryTypeGroup)
        assertTrue(waitUntil { types.childCount == 2 })
        (0 until types.childCount).map { types.getChildAt(it) as RadioButton }.first { it.text == "Самовывоз" }.performClick()
        assertTrue(waitUntil { place.text == "Обтерель на Ленина" })
    } else {
        assertTrue(waitUntil { place.text.startsWith("ул. Малышева") })
    }
    map.findViewById<View>(R.id.addressButton).performClick()
    return activity
}

/** The screen [T] the app shows, on its own or inside the main shell. */
inline fun <reified T : Fragment> MainActivity.shown(): T? = screen as? T
    ?: (screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer) as? T

/** Home's cart button, then the cart's checkout button. */
fun openCheckout(activity: MainActivity): CartConfirmationFragment {
    fun home() = (activity.screen as? MainTabsFragment)?.childFragmentManager?.findFragmentById(R.id.drawerContentContainer)?.view
    assertTrue(waitUntil { home()?.findViewById<View>(R.id.btnToCart)?.isShown == true })
    home()!!.findViewById<View>(R.id.btnToCart).performClick()
    return openCheckoutFromCart(activity)
}

fun openCheckoutFromCart(activity: MainActivity): CartConfirmationFragment {
    assertTrue(waitUntil { activity.shown<CartDeliveryFragment>()?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
    activity.shown<CartDeliveryFragment>()!!.requireView().findViewById<View>(R.id.paymentLayout).performClick()
    assertTrue(waitUntil { activity.shown<CartConfirmationFragment>()?.view?.findViewById<TextView>(R.id.totalSum)?.text?.isNotEmpty() == true })
    return activity.shown<CartConfirmationFragment>()!!
}

/** Taps the payment row and the payment type named [name]. */
fun choosePayment(checkout: CartConfirmationFragment, name: String) {
    checkout.requireView().findViewById<View>(R.id.paymentSelectionTitle).performClick()
    fun rows() = checkout.childFragmentManager.findFragmentByTag("cart_payment")?.view?.findViewById<RecyclerView>(R.id.recycler)
    assertTrue(waitUntil { rows()?.childCount == 4 })
    (0 until 4).map { rows()!!.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
}
