package ru.obterel.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.fragment.CartConfirmationFragment
import ru.obterel.android.view.fragment.CartDeliveryFragment
import ru.obterel.android.view.fragment.LaunchFragment
import util.PriceFormatter

/**
 * J21: the cart's checkout sends the cart and the backend makes an order of it; J22: the payment type
 * and the change from a banknote come back to the checkout; refusals of an order without what it needs.
 */
@RunWith(AppTestRunner::class)
class CheckoutTest {
    private val backend get() = TestBackend.backend
    private val token get() = AppCache(RuntimeEnvironment.getApplication()).userUuid

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    @Before
    fun deliveryCart() {
        backend.clearCarts()
        AppCache(RuntimeEnvironment.getApplication()).setCartPayChange(0)
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 2}""")
        postJson("cart/additionalProducts", token, """{"items": [{"id": 511, "count": 1}]}""")
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "delivery", "address": {"cityName": "Екатеринбург",
            "street": "Ленина", "house": "5", "latitude": 56.8389, "longitude": 60.6057}}""")
    }

    /** The app from its start, the cart, then its checkout button. */
    private fun openCheckout(): CartConfirmationFragment {
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        activity.router.navigateTo(NavigationScreens.cart())
        assertTrue(waitUntil { (activity.screen as? CartDeliveryFragment)?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
        assertTrue(waitUntil { activity.screen!!.requireView().findViewById<TextView>(R.id.paymentAmount).text.toString() == PriceFormatter.format(858) })
        activity.screen!!.requireView().findViewById<View>(R.id.paymentLayout).performClick()
        assertTrue(waitUntil { (activity.screen as? CartConfirmationFragment)?.view?.findViewById<TextView>(R.id.totalSum)?.text?.isNotEmpty() == true })
        return activity.screen as CartConfirmationFragment
    }

    /** Taps the payment row and the payment type named [name]. */
    private fun choosePayment(checkout: CartConfirmationFragment, name: String) {
        checkout.requireView().findViewById<View>(R.id.paymentSelectionTitle).performClick()
        fun rows() = checkout.childFragmentManager.findFragmentByTag("cart_payment")?.view?.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(waitUntil { rows()?.childCount == 3 })
        (0 until 3).map { rows()!!.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == name }.performClick()
    }

    private fun newOrders() = (5003..5100).mapNotNull { backend.order(it) }

    @Test
    fun cashWithChangeFromFiveThousandBecomesAnOrderAtTheBackend() {
        // Orders are kept per user: a signed-in user's order stays out of the guests' history.
        signIn("79990009021")
        val before = newOrders().size
        val checkout = openCheckout()
        val root = checkout.requireView()
        assertEquals(PriceFormatter.format(858), root.findViewById<TextView>(R.id.totalSum).text.toString())

        // Google Pay's client is never ready: its row cannot be picked
        choosePayment(checkout, "Наличными курьеру")
        fun tabs() = checkout.childFragmentManager.findFragmentByTag("pro.arora.mobile.sushishefCart.Change.Redesign")
            ?.view?.findViewById<ViewGroup>(R.id.changeContainer)
        assertTrue(waitUntil { tabs()?.childCount ?: 0 > 0 })
        (0 until tabs()!!.childCount).map { tabs()!!.getChildAt(it) as TextView }.first { it.text == "5000" }.performClick()
        val subtitle = root.findViewById<TextView>(R.id.paymentSelectionSubtitle)
        assertTrue(waitUntil { subtitle.isShown && subtitle.text.toString() == PriceFormatter.format(5000) })
        assertEquals("Наличными курьеру", root.findViewById<TextView>(R.id.paymentSelectionTitle).text.toString())

        root.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(waitUntil { newOrders().size == before + 1 })
        val order = newOrders().last()
        assertEquals(858, order.get("totalPrice").asInt)
        assertEquals("cash", order.get("paymentType").asString)
        assertEquals(5000, order.get("change").asInt)
        assertEquals(listOf(102 to 2), order.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt to it.asJsonObject.get("count").asInt })
        assertTrue(backend.cart(token)!!.getAsJsonArray("items").isEmpty)
        assertEquals("79990009021", order.get("user").asString)
        AppCache(RuntimeEnvironment.getApplication()).setToken(null)
    }

    @Test
    fun onlinePaymentWithoutEmailIsRefused() {
        val before = newOrders().size
        val checkout = openCheckout()
        choosePayment(checkout, "Картой онлайн")
        val email = checkout.requireView().findViewById<TextInputLayout>(R.id.emailTil)
        assertTrue(waitUntil { email.isShown })
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        assertTrue(waitUntil { email.isErrorEnabled })
        assertEquals(before, newOrders().size)
    }
}
