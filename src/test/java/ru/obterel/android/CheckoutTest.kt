/*
 * Runs the checkout from a backend-filled cart to a real order and reads the result back from the
 * screens and from the backend's cart, order and user JSON. The submit helper taps submit, waits
 * for the screen tagged order:<id> and fetches that order. Tests that expect success go through
 * it, and those that expect a refusal or a dialog tap submit themselves. Before each test the
 * backend carts are emptied and the cache's stored change is set to 0. Payment and address are
 * picked through shared helpers, and every asynchronous step is polled with waitUntil.
 */
package ru.obterel.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import delivery.DeliveryAddress
import datepicker.DeliveryDatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.dialog.StopListDialog
import ru.obterel.android.view.dialog.StopListNewDialog
import ru.obterel.android.view.fragment.CartConfirmationFragment
import util.PriceFormatter

/**
 * The cart's checkout sends the cart, the backend makes an order of it and the app opens that order; a time picked
 * in the time row becomes the cart's; an order without an address or an e-mail is refused; the closest pickup point is
 * offered for a delivery next to it; a pickup has no delivery price.
 * The payment type and the change from a banknote come back to the checkout. Part of the order paid with
 * the user's bonus points. The map's confirmation takes a line over its stop limit off the cart, and the
 * checkout asks to approve a changed ingredient first.
 */
class CheckoutTest : AppTest() {
    @Before
    fun emptyCarts() {
        backend.clearCarts()
        // Resets the change banknote kept in the cache, so a cash order here carries only the
        // change the test picks.
        cache.setCartPayChange(0)
    }

    /** Submits the checkout; the app opens the order the backend made, whose JSON is given. */
    private fun submit(activity: MainActivity, checkout: CartConfirmationFragment): com.google.gson.JsonObject {
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        // The order screen's tag is order: followed by the backend's order id, and the number
        // after the colon is parsed to fetch it.
        assertTrue(waitUntil { activity.screen?.tag?.startsWith("order:") == true })
        return backend.order(activity.screen!!.tag!!.substringAfter(":").toInt())!!
    }

    @Test
    fun cashWithChangeFromFiveThousandBecomesAnOrderAtTheBackend() {
        // Orders are kept per user: a signed-in user's order stays out of the guests' history.
        signIn("79990009021")
        cartOf(102 to 2)
        val activity = launchAndConfirm(pickup = false)
        val checkout = openCheckout(activity)
        val root = checkout.requireView()
        // Two rolls at 429 make 858.
        assertEquals(PriceFormatter.format(858), root.findViewById<TextView>(R.id.totalSum).text.toString())

        // The time row's picker: the third time offered becomes the cart's and the row's.
        root.findViewById<View>(R.id.timeSelectionTitle).performClick()
        // The picker is the AlertDialog of the first DeliveryDatePickerDialog among the checkout's
        // child fragments, null until it exists.
        fun picker() = checkout.childFragmentManager.fragments.filterIsInstance<DeliveryDatePickerDialog>().firstOrNull()?.dialog as? AlertDialog
        assertTrue(waitUntil { picker()?.isShowing == true })
        // Only the text after ', ' in the third item's label is kept as the time to compare.
        val time = picker()!!.listView.adapter.getItem(2).toString().substringAfter(", ")
        picker()!!.listView.performItemClick(null, 2, 0)
        // Picking a later slot moves the backend cart's deliveryDate off its minDate.
        assertTrue(waitUntil { backend.cart(token)!!.get("deliveryDate") != backend.cart(token)!!.get("minDate") })
        assertTrue(waitUntil { root.findViewById<TextView>(R.id.timeSelectionTitle).text.endsWith(time) })
        // The phone is not in the app's zone: the wall-clock time sent is still the one picked.
        assertEquals(time, backend.cart(token)!!.get("deliveryDate").asString.substring(11, 16))

        // Google Pay's client is never ready: its row cannot be picked
        choosePayment(checkout, "Наличными курьеру")
        fun tabs() = checkout.childFragmentManager.findFragmentByTag("pro.arora.mobile.sushishefCart.Change.Redesign")
            ?.view?.findViewById<ViewGroup>(R.id.changeContainer)
        // The change dialog fills its banknote tabs asynchronously, and each tab is a TextView
        // labelled with its sum.
        assertTrue(waitUntil { tabs()?.childCount ?: 0 > 0 })
        (0 until tabs()!!.childCount).map { tabs()!!.getChildAt(it) as TextView }.first { it.text == "5000" }.performClick()
        val subtitle = root.findViewById<TextView>(R.id.paymentSelectionSubtitle)
        // The chosen banknote shows as the payment row's subtitle.
        assertTrue(waitUntil { subtitle.isShown && subtitle.text.toString() == PriceFormatter.format(5000) })

        // The order screen appears only after the backend made the order, and submit returns that
        // order's JSON.
        val order = submit(activity, checkout)
        // The order screen expects it at the picked time.
        assertTrue(waitUntil { activity.screen?.view?.findViewById<TextView>(R.id.orderDescription)?.text == "Ожидаемое время: $time" })
        assertEquals(858, order.get("totalPrice").asInt)
        assertEquals("cash", order.get("paymentType").asString)
        assertEquals(5000, order.get("change").asInt)
        assertEquals("delivery", order.get("deliveryType").asString)
        assertEquals(listOf(102 to 2), order.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt to it.asJsonObject.get("count").asInt })
        assertEquals("79990009021", order.get("phone").asString)
        // Making the order empties the backend cart.
        assertTrue(backend.cart(token)!!.getAsJsonArray("items").isEmpty)

        // Back on home, the strip lists the active order; a tap on it opens it again.
        activity.onBackPressed()
        val strip = { activity.home?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvCurrentOrders) }
        // The strip's only entry is titled with the order's code, not its id.
        assertTrue(waitUntil { strip()?.texts(R.id.orderTitle) == listOf("Заказ № " + order.get("code").asString) })
        strip()!!.getChildAt(0).performClick()
        // Tapping the entry reopens the order by id, giving the same tag that submit parses.
        assertTrue(waitUntil { activity.screen?.tag == "order:" + order.get("id").asInt })
    }

    @Test
    fun partOfTheOrderIsPaidWithBonusPoints() {
        signIn("79990009024")
        // The card is added only if the user has none yet, and 300 points go on it before the cart
        // is filled.
        if (!backend.user("79990009024")!!.has("bonusCard")) postJson("user/addBonusCard", "", "{}", cache.getToken())
        backend.addBonusPoints("79990009024", 300)
        fun points() = backend.user("79990009024")!!.getAsJsonObject("cardInfo").get("points").asString.toInt()
        // The balance is read first so the check at the end depends only on this order's 58
        // points.
        val before = points()
        cartOf(102 to 2)
        val activity = launchAndConfirm(pickup = true)
        val checkout = openCheckout(activity)
        assertFalse(checkout.requireView().findViewById<View>(R.id.tvDeliverySum).isShown)
        val bonuses = checkout.requireView().findViewById<View>(R.id.bonusesLayout)
        assertTrue(waitUntil { bonuses.isShown })
        bonuses.findViewById<View>(R.id.partialPayment).performClick()

        // 30 % of 858 ₽ at most; the chip pays what leaves a sum of whole 200 ₽ notes.
        fun dialog() = checkout.childFragmentManager.findFragmentByTag("PartialPaymentDialog")?.view
        // 30 % of 858 is 257.4, shown as 257.
        assertTrue(waitUntil { dialog()?.findViewById<TextView>(R.id.chipMaxBonuses)?.text == "257" })
        dialog()!!.findViewById<View>(R.id.chipRoundVariant).performClick()
        dialog()!!.findViewById<View>(R.id.confirmButton).performClick()
        // The round chip pays 58: 858 − 58 = 800, four whole 200 ₽ notes.
        assertTrue(waitUntil { backend.cart(token)!!.get("paidByBonus").asInt == 58 })
        assertTrue(waitUntil { checkout.requireView().findViewById<TextView>(R.id.totalSum).text.toString() == PriceFormatter.format(800) })

        choosePayment(checkout, "Наличными курьеру")
        assertTrue(waitUntil { checkout.requireView().findViewById<TextView>(R.id.paymentSelectionTitle).text == "Наличными курьеру" })
        val order = submit(activity, checkout)
        assertEquals(58, order.get("paidByBonus").asInt)
        assertEquals(800, order.get("finalPrice").asInt)
        // The 58 points come off the card's balance once the order is made.
        assertEquals(before - 58, points())
    }

    @Test
    fun stopListIsSettledBeforeTheOrderIsMade() {
        signIn("79990009016")
        cartOf(101 to 2, 103 to 3)
        val activity = launchAndConfirm(pickup = true)
        // The restaurant makes one «Запечённый с угрём» at most: the map's confirmation takes the line off.
        fun stopList() = (activity.supportFragmentManager.findFragmentByTag("StopListNewDialog.TAG") as? StopListNewDialog)?.dialog as? AlertDialog
        assertTrue(waitUntil { stopList() != null })
        assertEquals("Ролл «Запечённый с угрём»", stopList()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Even before the dialog is confirmed, the backend cart holds only product 101, so product
        // 103's line is already off.
        assertEquals(listOf(101), backend.cart(token)!!.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt })
        stopList()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.screen!!.requireView().findViewById<View>(R.id.addressButton).performClick()
        // The launch's check found the same line; home, up after the map took it off, does not list it again.
        assertTrue(waitUntil { activity.home?.view != null })
        // The condition must stay false for the whole waitUntil(5): the stop list dialog is not
        // shown again during that wait.
        assertFalse(waitUntil(5) { stopList()?.isShowing == true })

        val checkout = openCheckout(activity)
        choosePayment(checkout, "Наличными курьеру")
        assertTrue(waitUntil { checkout.requireView().findViewById<TextView>(R.id.paymentSelectionTitle).text == "Наличными курьеру" })
        // Submit is tapped directly, because the order comes only after the approval dialog.
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        // The restaurant changed an ingredient of «Филадельфия»: the checkout asks first, approving sends the order.
        fun approval() = checkout.childFragmentManager.fragments.filterIsInstance<StopListDialog>().firstOrNull()?.view
        assertTrue(waitUntil { approval()?.findViewById<TextView>(R.id.titleText)?.text == "Огурец в роллах заменён на авокадо" })
        // Approving the changed ingredient is what lets the order through.
        approval()!!.findViewById<View>(R.id.okButton).performClick()
        assertTrue(waitUntil { activity.screen?.tag?.startsWith("order:") == true })
        val order = backend.order(activity.screen!!.tag!!.substringAfter(":").toInt())!!
        // The order holds just the two of product 101, the line left after the stop list.
        assertEquals(listOf(101 to 2), order.getAsJsonArray("items").map { it.asJsonObject.get("productId").asInt to it.asJsonObject.get("count").asInt })
    }

    @Test
    fun deliveryWithoutAnAddressAndOnlinePaymentWithoutAnEmailAreRefused() {
        signIn("79990009022")
        cartOf(102 to 2)
        // An earlier visit left a delivery to a point next to the restaurant with no street; the map is closed unconfirmed.
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "delivery", "address": {"cityName": "Екатеринбург", "latitude": 56.8385, "longitude": 60.6102}}""")
        // The tutorial is marked shown and a city address is stored, so the launch goes straight
        // to the map screen.
        cache.markTutorialShown()
        cache.setCartAddress(DeliveryAddress(1, "Екатеринбург"))
        val activity = launchApp().get()
        assertTrue(waitUntil { activity.screen is SelectAddressOnMapFragment && activity.screen!!.view != null })
        // Back leaves the map without confirming, so the cart keeps its street-less delivery.
        activity.screen!!.requireView().findViewById<View>(R.id.backButton).performClick()

        // The restaurant is next door and has the order ready sooner: pickup there is offered, the user keeps delivery.
        var checkout = openCheckout(activity)
        fun offer() = checkout.childFragmentManager.findFragmentByTag("pro.arora.mobile.sushishef.DeliveryClosestSelfDialog")?.view
        assertTrue(waitUntil { offer()?.findViewById<TextView>(R.id.selfAddressText)?.text == "ул. Ленина, 50" })
        // Closing the offer declines the pickup and keeps delivery.
        offer()!!.findViewById<View>(R.id.closeButton).performClick()
        val address = checkout.requireView().findViewById<TextView>(R.id.addressSelectionSubtitle)
        val placeholder = checkout.getString(2131755229)
        // With no street, the address row shows the string held in placeholder instead of an
        // address.
        assertTrue(waitUntil { address.text == placeholder })
        choosePayment(checkout, "Картой онлайн")
        assertTrue(waitUntil { checkout.requireView().findViewById<TextView>(R.id.paymentSelectionTitle).text == "Картой онлайн" })
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        // The condition never holds, so this only lets the full wait pass for any reply to the
        // submit to arrive.
        waitUntil(2) { false }
        assertEquals(placeholder, address.text)
        // The placeholder is still shown and the same checkout is on screen, so no order was made.
        assertTrue(activity.shown<CartConfirmationFragment>() === checkout)

        // Back to the cart and to a new checkout: the offered pickup is taken, and the online payment asks for an e-mail.
        checkout.requireView().findViewById<View>(R.id.toolbar).performClick()
        // A fresh checkout from the cart shows the pickup offer again.
        checkout = openCheckoutFromCart(activity)
        assertTrue(waitUntil { offer()?.findViewById<TextView>(R.id.selfAddressText)?.text == "ул. Ленина, 50" })
        // Before the offer is taken, the delivery sum is still shown.
        assertTrue(waitUntil { checkout.requireView().findViewById<View>(R.id.tvDeliverySum).isShown })
        offer()!!.findViewById<View>(R.id.confirmButton).performClick()
        // Confirming the offer switches the backend cart's delivery method to self.
        assertTrue(waitUntil { backend.cart(token)!!.getAsJsonObject("deliveryMethod").get("type").asString == "self" })
        // The checkout shows the pickup: its time row drops the delivery's note, and the delivery row its 150 ₽.
        assertTrue(waitUntil { checkout.requireView().findViewById<View>(R.id.timeSelectionSubtitle).visibility == View.GONE })
        assertTrue(waitUntil { !checkout.requireView().findViewById<View>(R.id.tvDeliverySum).isShown })
        val email = checkout.requireView().findViewById<TextInputLayout>(R.id.emailTil)
        // Online card payment shows the e-mail field, which is left empty here.
        assertTrue(waitUntil { email.isShown })
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        // Submitting with the field empty raises its error.
        assertTrue(waitUntil { email.isErrorEnabled })
        // The cart still holds both rolls, so no order was made from it.
        assertEquals(2, backend.cart(token)!!.getAsJsonArray("items")[0].asJsonObject.get("count").asInt)
    }
}
