package ru.obterel.android

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.fragment.CartDeliveryFragment
import ru.obterel.android.view.fragment.LaunchFragment
import util.PriceFormatter

/**
 * J13: the cart screen shows the backend's cart, changes it, applies a promo code and keeps the minimum sum.
 * J15: a second non-combinable code asks before replacing the first; a gift choice within its limit is held.
 * J14: the additions dialog sets the cart's additions. J16: the stop list takes a line over its limit off the cart.
 */
@RunWith(AppTestRunner::class)
class CartTest {
    private val backend get() = TestBackend.backend

    @Before
    fun emptyCarts() {
        backend.clearCarts()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    @Test
    fun cartShowsLinesChangesCountAppliesPromoAndKeepsMinimum() {
        val token = AppCache(RuntimeEnvironment.getApplication()).userUuid
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 1}""")
        postJson("cart/additionalProducts", token, """{"items": [{"id": 511, "count": 1}]}""")
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        activity.router.navigateTo(NavigationScreens.cart())
        assertTrue(waitUntil { (activity.screen as? CartDeliveryFragment)?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
        val root = activity.screen!!.requireView()
        val line = root.findViewById<RecyclerView>(R.id.cartRecycler).getChildAt(0)
        val amount = root.findViewById<TextView>(R.id.paymentAmount)
        assertEquals("Ролл «Калифорния»", line.findViewById<TextView>(R.id.cartItemName).text.toString())
        assertEquals(PriceFormatter.format(429), amount.text.toString())

        // 429 ₽ is below the city's minimum of 700 ₽: checkout stays closed
        root.findViewById<android.view.View>(R.id.paymentLayout).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.contains(PriceFormatter.format(271)) == true })
        assertTrue(activity.screen is CartDeliveryFragment)

        repeat(2) { count ->
            line.findViewById<TextView>(R.id.cartItemPlus).performClick()
            assertTrue(waitUntil { backend.cart(token)!!.get("total").asInt == 429 * (count + 2) })
        }
        assertTrue(waitUntil { amount.text.toString() == PriceFormatter.format(1287) })

        root.findViewById<EditText>(R.id.promoET).setText("OBTEREL10")
        root.findViewById<android.view.View>(R.id.applyBtn).performClick()
        assertTrue(waitUntil { backend.cart(token)!!.get("total").asInt == 1287 - 128 })
        assertTrue(waitUntil { amount.text.toString() == PriceFormatter.format(1159) })

        root.findViewById<android.view.View>(R.id.paymentLayout).performClick()
        assertTrue(waitUntil { activity.screen?.tag == "checkout" })
    }

    @Test
    fun secondPromoCodeAsksAndKeepsTheFirstWhenRefused() {
        val token = AppCache(RuntimeEnvironment.getApplication()).userUuid
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 3}""")
        postJson("cart/promocode", token, """{"promocode": "OBTEREL10"}""")
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        activity.router.navigateTo(NavigationScreens.cart())
        assertTrue(waitUntil { (activity.screen as? CartDeliveryFragment)?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 })
        val cart = activity.screen as CartDeliveryFragment
        cart.requireView().findViewById<EditText>(R.id.promoET).setText("WELCOME15")
        cart.requireView().findViewById<android.view.View>(R.id.applyBtn).performClick()

        assertTrue(waitUntil { cart.childFragmentManager.findFragmentByTag("promo_confirmation_dialog")?.view?.findViewById<TextView>(R.id.messageText)?.text?.contains("OBTEREL10") == true })
        cart.childFragmentManager.findFragmentByTag("promo_confirmation_dialog")!!.requireView().findViewById<android.view.View>(R.id.cancelButton).performClick()
        fun codes() = backend.cart(token)!!.getAsJsonArray("promoLines").map { it.asJsonObject.get("code").asString + ":" + it.asJsonObject.get("status").asString }
        assertTrue(waitUntil { codes() == listOf("OBTEREL10:ACTIVE") })
        assertEquals(1287 - 128, backend.cart(token)!!.get("total").asInt)
    }

    @Test
    fun additionsDialogAddsAnAdditionToTheBackendCart() {
        val token = AppCache(RuntimeEnvironment.getApplication()).userUuid
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 2}""")
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        activity.router.navigateTo(NavigationScreens.cart())
        assertTrue(waitUntil { (activity.screen as? CartDeliveryFragment)?.view?.findViewById<android.view.View>(R.id.additionalCard)?.isShown == true })
        val cart = activity.screen as CartDeliveryFragment
        cart.requireView().findViewById<android.view.View>(R.id.additionalCard).performClick()
        fun rows() = cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart")?.view?.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { rows()?.childCount ?: 0 >= 3 })
        val fork = rows()!!.getChildAt(2)
        assertEquals("Вилка", fork.findViewById<TextView>(R.id.additionalName).text.toString())
        fork.findViewById<android.view.View>(R.id.additionalPlus).performClick()
        assertTrue(waitUntil { rows()!!.getChildAt(2).findViewById<TextView>(R.id.additionalCount).text.toString() == "1" })
        cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart")!!.requireView().findViewById<android.view.View>(R.id.submitButton).performClick()
        fun count(id: Int) = backend.cart(token)!!.getAsJsonArray("groups").flatMap { it.asJsonObject.getAsJsonArray("items") }
            .first { it.asJsonObject.get("id").asInt == id }.asJsonObject.get("count").asInt
        assertTrue(waitUntil { count(512) == 1 })
        assertEquals(0, count(511))
        assertTrue(waitUntil { cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart") == null })
    }

    @Test
    fun stopListShowsALineOverItsLimitAndRemovesItAtTheBackend() {
        val token = AppCache(RuntimeEnvironment.getApplication()).userUuid
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 1}""")
        postJson("cart/product", token, """{"productId": 103, "count": 3}""")
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        var navigateToMenu: Boolean? = null
        val dialog = ru.obterel.android.view.dialog.StopListDialog().apply { setOnResultListener { navigateToMenu = it } }
        dialog.show(activity.supportFragmentManager, "stop_list")
        fun title() = dialog.view?.findViewById<TextView>(R.id.titleText)?.text?.toString()
        assertTrue(waitUntil { title() == "Ролл «Запечённый с угрём»" })
        assertEquals(1, dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        dialog.requireView().findViewById<android.view.View>(R.id.okButton).performClick()
        fun products() = backend.cart(token)!!.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt }
        assertTrue(waitUntil { products() == listOf(102) })
        assertTrue(waitUntil { navigateToMenu == false })
    }

    @Test
    fun giftChoiceWithinItsLimitIsHeldByTheBackend() {
        val token = AppCache(RuntimeEnvironment.getApplication()).userUuid
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 1}""")
        postJson("cart/promocode", token, """{"promocode": "ROLLGIFT"}""")
        val activity = launchApp().get()
        waitUntil { activity.screen !is LaunchFragment }
        val cart = com.google.gson.GsonBuilder().registerTypeAdapter(java.util.Date::class.java, ru.obterel.android.data.Utility.DateTypeAdapter()).create().fromJson(backend.cart(token), models.Cart::class.java)
        val event = mappers.PromoEventMapper().mapPromoEvents(cart.promoLines).single()
        val gifts = ru.obterel.android.view.fragment.GiftTypeFragment.newInstance(event)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, gifts).commitNow()
        fun row(i: Int) = gifts.view?.findViewById<RecyclerView>(R.id.recycler)?.getChildAt(i)
        assertTrue(waitUntil { row(1) != null })
        repeat(2) { row(0)!!.findViewById<android.view.View>(R.id.additionalPlus).performClick() }
        row(1)!!.findViewById<android.view.View>(R.id.additionalPlus).performClick()
        assertTrue(waitUntil { row(0)!!.findViewById<TextView>(R.id.additionalCount).text.toString() == "2" })
        assertEquals("0", row(1)!!.findViewById<TextView>(R.id.additionalCount).text.toString())
        gifts.apply()
        fun counts() = backend.cart(token)!!.getAsJsonArray("promoLines")[0].asJsonObject.getAsJsonObject("bonus")
            .getAsJsonArray("items").map { it.asJsonObject.get("count").asInt }
        assertTrue(waitUntil { counts() == listOf(2, 0) })
    }
}
