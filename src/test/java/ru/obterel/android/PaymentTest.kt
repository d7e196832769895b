/*
 * Runs checkout payments end to end against the test backend: the card form, the fast payment
 * system's bank list and the saved-cards screens. submitCheckout takes a signed-in pickup cart of
 * two of product 102 through the checkout, with a chosen payment and an e-mail. payByCard then
 * fills in the card dialog, and payOnPage finishes the payment activity by following a named link
 * on the backend's payment page. The result returns to MainActivity through finishPayment, after
 * which the backend's order, the user's cards and the cart are checked along with the screens.
 */
package ru.obterel.android

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import ru.cloudpayments.sdk.card.CardCryptogram
import ru.obterel.android.view.activity.PaymentActivity
import ru.obterel.android.view.component.FormInputView
import ru.obterel.android.view.dialog.SbpPaymentDialog
import ru.obterel.android.view.fragment.CartConfirmationFragment
import ru.obterel.android.view.fragment.SavedCardsFragment

/**
 * A new card entered at the checkout pays the order and is kept; an expired card is refused before any request.
 * The payment page (PaymentActivity's WebView) ends the payment, a refused one leaves the order unpaid; the fast
 * payment system's banks are searched and the chosen bank's link opened. The saved cards from the drawer.
 */
class PaymentTest : AppTest() {
    @Before
    fun emptyCarts() {
        // Each test starts from empty carts, so cartOf builds a fresh cart and the item counts are
        // exact.
        backend.clearCarts()
    }

    /** From the start to the checkout of a pickup cart, paid by [payment] with a receipt to an e-mail; submitted. */
    private fun submitCheckout(phone: String, payment: String): Pair<MainActivity, CartConfirmationFragment> {
        signIn(phone)
        cartOf(102 to 2)
        val activity = launchAndConfirm(pickup = true)
        val checkout = openCheckout(activity)
        choosePayment(checkout, payment)
        // Waits until the chosen payment's title shows, so the submit runs with that payment set.
        assertTrue(waitUntil { checkout.requireView().findViewById<TextView>(R.id.paymentSelectionTitle).text == payment })
        checkout.requireView().findViewById<EditText>(R.id.emailET).setText("guest@example.ru")
        checkout.requireView().findViewById<View>(R.id.submitButton).performClick()
        return activity to checkout
    }

    /** The card dialog the checkout asks for the card in, filled in and its pay button tapped. */
    private fun payByCard(checkout: CartConfirmationFragment, expiry: String, save: Boolean): View {
        fun form() = checkout.childFragmentManager.findFragmentByTag("choose_card")?.view
        assertTrue(waitUntil { form() != null })
        val form = form()!!
        form.findViewById<FormInputView>(R.id.cardNumberInput).setText("4111111111111111")
        form.findViewById<FormInputView>(R.id.cardholderInput).setText("IVAN PETROV")
        // The expiry field is emptied first, so the given value is typed into a blank input.
        form.findViewById<FormInputView>(R.id.expiryInput).setText("")
        form.findViewById<FormInputView>(R.id.expiryInput).setText(expiry)
        form.findViewById<FormInputView>(R.id.cvcInput).setText("123")
        // The checkbox toggles on each click and is clicked only once, so the card ends marked to
        // be saved.
        if (save) form.findViewById<View>(R.id.saveCardCheckbox).performClick()
        form.findViewById<View>(R.id.payButton).performClick()
        return form
    }

    /** The payment page's link [link] followed in the payment activity the app started; gives the id of the order paid. */
    private fun MainActivity.payOnPage(request: ShadowActivity.IntentForResult, link: String): Int {
        val page = request.intent.getStringExtra("pro.arora.mobile.sushishef.extra.PAYMENT_URL")!!
        // Takes the href of the anchor whose text is exactly link. If the page has no such anchor,
        // find gives null and the !! fails the test.
        val href = Regex("""<a href="([^"]+)">$link</a>""").find(URL(page).readText())!!.groupValues[1]
        // URL(URL(page), href) resolves a relative href against the page, as a browser would.
        finishPayment(request, URL(URL(page), href))
        // The page URL's last segment is the order id.
        return page.substringAfterLast('/').toInt()
    }

    @Test
    fun newCardPaysTheOrderOnTheBankPageAndIsKept() {
        val (activity, checkout) = submitCheckout("79990010001", "Картой онлайн")
        payByCard(checkout, "1230", save = true)
        val id = activity.payOnPage(activity.startedPayment(), "Оплатить")

        // A paid order moves the shell to the order screen tagged order:<id>.
        assertTrue(waitUntil { activity.screen?.tag == "order:$id" })
        val order = backend.order(id)!!
        assertTrue(order.get("paid").asBoolean)
        assertEquals("online", order.get("paymentType").asString)
        val cards = backend.user("79990010001")!!.getAsJsonArray("cards")
        // Exactly one card was kept, masked down to its last four digits, 1111.
        assertEquals("•••• 1111", cards.single().asJsonObject.get("mask").asString)
    }

    @Test
    fun expiredCardIsRefusedBeforeAnyRequestAndARefusedPaymentLeavesTheOrderUnpaid() {
        val (activity, checkout) = submitCheckout("79990010002", "Картой онлайн")
        // The expiry "0120" lies in the past, while "1230" (used later) is still valid.
        val form = payByCard(checkout, "0120", save = false)
        val expiry = form.findViewById<FormInputView>(R.id.expiryInput)
        assertTrue(waitUntil { expiry.isErrorEnabled })
        assertEquals("Неверный срок действия", expiry.textError.toString())
        // The condition never holds, so this only lets pending work run for a bounded wait. Any
        // request wrongly sent would have landed before the checks below.
        waitUntil(1) { false }
        assertTrue(checkout.childFragmentManager.findFragmentByTag("choose_card")?.isAdded == true)
        // The cart still holds its items, which shows the order was never sent.
        assertFalse(backend.cart(token)!!.getAsJsonArray("items").isEmpty)

        expiry.setText("")
        expiry.setText("1230")
        form.findViewById<View>(R.id.payButton).performClick()
        // The "Отказаться" link refuses the payment on the page.
        val id = activity.payOnPage(activity.startedPayment(), "Отказаться")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == checkout.getString(2131755494) })
        assertFalse(backend.order(id)!!.get("paid").asBoolean)
        // The check "!= true" also accepts a null screen or tag, so any screen other than an order
        // screen passes.
        assertTrue(activity.screen?.tag?.startsWith("order:") != true)
    }

    @Test
    fun fastPaymentBanksAreSearchedAndTheChosenBanksLinkOpened() {
        val (activity, checkout) = submitCheckout("79990010003", "СБП")
        fun dialog() = checkout.childFragmentManager.findFragmentByTag("pro.arora.mobile.sushishef_sbp_payment_dialog") as? SbpPaymentDialog
        fun banks() = dialog()?.view?.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(waitUntil { banks()?.childCount == 3 })
        // The upper-case query "ЗЕЛ" must still match "Зелёный банк", so the filter ignores case.
        dialog()!!.requireView().findViewById<EditText>(R.id.search).setText("ЗЕЛ")
        assertTrue(waitUntil { banks()!!.childCount == 1 })
        assertEquals("Зелёный банк", (banks()!!.getChildAt(0) as TextView).text.toString())
        banks()!!.getChildAt(0).performClick()

        // The bank's app opens the payment's link under the bank's scheme; this device has none of them.
        val request = activity.startedPayment()
        val link = request.intent.getStringExtra("pro.arora.mobile.sushishef.extra.QR_URL")!!
        assertTrue(link.startsWith("bank100000000111://") && link.endsWith("/paid"))
        // With checkActivities(true), starting an intent that no activity resolves fails, as on a
        // device without these bank apps.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, request.intent).setup().get()
        // Whatever result code the payment activity sets, 66 here, is passed back to the main
        // activity as the answer to its request.
        assertEquals(66, shadowOf(payment).resultCode)
        shadowOf(activity).receiveResult(request.intent, 66, null)
        // For that result the main activity shows the insufficient-funds toast.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Недостаточно средств" })
    }

    /** An earlier order paid by the card [number], which the user kept. */
    private fun paidOrderKeeping(number: String, session: String) {
        cartOf(102 to 2)
        postJson("cart/delivery", token, """{"cityId": 1, "deliveryType": "self", "departmentId": 11}""")
        postJson("cart/payment", token, """{"paymentType": "online"}""")
        // The cryptogram is built from the number, expiry 12/30 and CVC 123 with the given public
        // key, and isSaved asks the backend to keep the card.
        val card = CardCryptogram.create(number, "12/30", "123", "pk_obterel_stub")
        val sent = postJson("cart/send", token, """{"email": "a@example.ru", "card": {"cryptogram": "$card", "isSaved": true}}""", session)
        // Reading the payment URL's "/paid" path completes the payment without going through the
        // app.
        URL(JsonParser.parseString(sent).asJsonObject.get("paymentUrl").asString + "/paid").readText()
    }

    @Test
    fun savedCardsAreListedMadeDefaultAndDeleted() {
        signIn("79990010004")
        val session = cache.getToken()!!
        // Two cards are kept in order: the Visa ending 1111 first, then the Mastercard ending
        // 4444.
        paidOrderKeeping("4111111111111111", session)
        paidOrderKeeping("5555555555554444", session)
        fun cards() = backend.user("79990010004")!!.getAsJsonArray("cards").map { it.asJsonObject }
        val activity = launchShell()

        activity.openDrawer().tapEntry(R.id.tvPayCards)
        fun rows() = (activity.screen as? SavedCardsFragment)?.view?.findViewById<RecyclerView>(R.id.savedCardsRecyclerView)
        assertTrue(waitUntil { rows()?.childCount == 2 })
        fun row(i: Int) = rows()!!.getChildAt(i).findViewById<RadioButton>(R.id.cardRadio)
        assertEquals(listOf("Visa •••• 1111", "Mastercard •••• 4444"), (0..1).map { row(it).text.toString() })
        // The first kept card starts as the default.
        assertEquals(listOf(true, false), (0..1).map { row(it).isChecked })
        row(1).performClick()
        val save = activity.screen!!.requireView().findViewById<View>(R.id.save)
        // Choosing the second row unchecks the first, since only one card can be the default, and
        // it enables the save button.
        assertTrue(waitUntil { save.isEnabled && !row(0).isChecked })
        save.performClick()
        assertTrue(waitUntil { activity.screen is MainTabsFragment })
        // After saving, the backend holds the second card as the default.
        assertEquals(listOf(false, true), cards().map { it.get("isDefault").asBoolean })

        // The drawer's payment methods show the same cards: the first one is deleted.
        activity.openDrawer().tapEntry(R.id.tvPayments)
        assertTrue(waitUntil { rows()?.childCount == 2 })
        // Deleting row 0 removes the 1111 card, leaving only the 4444 card both on screen and at
        // the backend.
        rows()!!.getChildAt(0).findViewById<View>(R.id.deleteButton).performClick()
        assertTrue(waitUntil { rows()?.childCount == 1 })
        assertEquals(listOf("•••• 4444"), cards().map { it.get("mask").asString })
    }
}
