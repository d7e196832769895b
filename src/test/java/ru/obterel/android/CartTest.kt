/*
 * Drives the cart screen against the test backend. Each test signs in with its own phone and fills
 * the backend cart through cartOf or postJson before launch. It then opens the cart and checks
 * both the views and the backend's cart JSON. Every asynchronous result is polled with waitUntil,
 * and the backend cart is read again on each poll rather than kept. Dialogs are looked up by tag
 * in the cart's child fragment manager each time, so a rebuilt one is still found.
 */
package ru.obterel.android

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import dialogs.PromoEventDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.view.fragment.CartDeliveryFragment
import util.PriceFormatter

/**
 * The cart screen shows the backend's cart, changes it, applies a promo code and keeps the minimum sum.
 * A second non-combinable code asks before replacing the first; the promo card's gift choice within its limit is held.
 * The additions dialog sets the cart's additions (the stop list is reached through the checkout: CheckoutTest).
 */
class CartTest : AppTest() {
    @Before
    fun emptyCarts() {
        // Each test's totals assume an empty backend cart to start with; lines left by an earlier
        // test would shift them.
        backend.clearCarts()
    }

    @Test
    fun cartShowsLinesChangesCountAppliesPromoAndKeepsMinimum() {
        signIn("79990004460")
        cartOf(102 to 1)
        val activity = launchAndConfirm(pickup = true)
        val cart = openCart(activity)
        val root = cart.requireView()
        val line = root.findViewById<RecyclerView>(R.id.cartRecycler).getChildAt(0)
        val amount = root.findViewById<TextView>(R.id.paymentAmount)
        assertEquals("Ролл «Калифорния»", line.findViewById<TextView>(R.id.cartItemName).text.toString())
        assertEquals(PriceFormatter.format(429), amount.text.toString())

        // 429 ₽ is below the city's minimum of 700 ₽: checkout stays closed
        root.findViewById<android.view.View>(R.id.paymentLayout).performClick()
        // The toast names the shortfall: 700 − 429 = 271.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.contains(PriceFormatter.format(271)) == true })
        assertTrue(cart.isResumed)

        repeat(2) { count ->
            line.findViewById<TextView>(R.id.cartItemPlus).performClick()
            // count runs 0 and 1, so the backend total must reach 429 × 2 = 858 and then 429 × 3 =
            // 1287.
            assertTrue(waitUntil { backend.cart(token)!!.get("total").asInt == 429 * (count + 2) })
        }
        assertTrue(waitUntil { amount.text.toString() == PriceFormatter.format(1287) })

        root.findViewById<EditText>(R.id.promoET).setText("OBTEREL10")
        root.findViewById<android.view.View>(R.id.applyBtn).performClick()
        // The code takes 128 off 1287, a tenth rounded down, leaving 1159 on the payment row.
        assertTrue(waitUntil { backend.cart(token)!!.get("total").asInt == 1287 - 128 })
        assertTrue(waitUntil { amount.text.toString() == PriceFormatter.format(1159) })

        root.findViewById<android.view.View>(R.id.paymentLayout).performClick()
        // At 1159 the minimum is met, so the same tap that was refused before now opens the screen
        // tagged checkout.
        assertTrue(waitUntil { activity.screen?.tag == "checkout" })
    }

    @Test
    fun secondPromoCodeAsksAndKeepsTheFirstWhenRefused() {
        signIn("79990004461")
        cartOf(102 to 3)
        // The first code is applied straight at the backend before launch, so the cart opens with
        // it already active.
        postJson("cart/promocode", token, """{"promocode": "OBTEREL10"}""")
        val cart = openCart(launchAndConfirm(pickup = true))
        cart.requireView().findViewById<EditText>(R.id.promoET).setText("WELCOME15")
        cart.requireView().findViewById<android.view.View>(R.id.applyBtn).performClick()

        // The confirmation dialog's message names the code already on the cart before anything is
        // replaced.
        assertTrue(waitUntil { cart.childFragmentManager.findFragmentByTag("promo_confirmation_dialog")?.view?.findViewById<TextView>(R.id.messageText)?.text?.contains("OBTEREL10") == true })
        cart.childFragmentManager.findFragmentByTag("promo_confirmation_dialog")!!.requireView().findViewById<android.view.View>(R.id.cancelButton).performClick()
        // Each promo line becomes code:status, so the list shows both which codes are on the cart
        // and their state.
        fun codes() = backend.cart(token)!!.getAsJsonArray("promoLines").map { it.asJsonObject.get("code").asString + ":" + it.asJsonObject.get("status").asString }
        assertTrue(waitUntil { codes() == listOf("OBTEREL10:ACTIVE") })
        // The 3 × 429 = 1287 total still carries the first code's 128 off, so refusing changed
        // nothing.
        assertEquals(1287 - 128, backend.cart(token)!!.get("total").asInt)
    }

    @Test
    fun additionsDialogAddsAnAdditionToTheBackendCart() {
        signIn("79990004462")
        // The city and two rolls are set through the backend directly rather than through cartOf.
        postJson("cart/city", token, """{"cityId": 1}""")
        postJson("cart/product", token, """{"productId": 102, "count": 2}""")
        val cart = openCart(launchAndConfirm(pickup = true))
        assertTrue(waitUntil { cart.view?.findViewById<android.view.View>(R.id.additionalCard)?.isShown == true })
        cart.requireView().findViewById<android.view.View>(R.id.additionalCard).performClick()
        fun rows() = cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart")?.view?.findViewById<RecyclerView>(R.id.recyclerView)
        // The dialog's rows bind asynchronously, and the fork sits at index 2, so at least three
        // rows must be present.
        assertTrue(waitUntil { rows()?.childCount ?: 0 >= 3 })
        val fork = rows()!!.getChildAt(2)
        assertEquals("Вилка", fork.findViewById<TextView>(R.id.additionalName).text.toString())
        // «−» at 0 leaves the count at 0 and «Сохранить» off.
        fork.findViewById<android.view.View>(R.id.additionalMinus).performClick()
        assertFalse(cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart")!!.requireView().findViewById<android.view.View>(R.id.submitButton).isEnabled)
        fork.findViewById<android.view.View>(R.id.additionalPlus).performClick()
        assertTrue(waitUntil { rows()!!.getChildAt(2).findViewById<TextView>(R.id.additionalCount).text.toString() == "1" })
        cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart")!!.requireView().findViewById<android.view.View>(R.id.submitButton).performClick()
        fun count(id: Int) = backend.cart(token)!!.getAsJsonArray("groups").flatMap { it.asJsonObject.getAsJsonArray("items") }
            .first { it.asJsonObject.get("id").asInt == id }.asJsonObject.get("count").asInt
        // Item 512 reaches a count of 1 while item 511 keeps 0, and the dialog closes once saved.
        assertTrue(waitUntil { count(512) == 1 })
        assertEquals(0, count(511))
        assertTrue(waitUntil { cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart") == null })
    }

    @Test
    fun giftChosenFromThePromoCardIsHeldByTheBackend() {
        signIn("79990004455")
        cartOf(102 to 1)
        postJson("cart/promocode", token, """{"promocode": "ROLLGIFT"}""")
        var activity = launchAndConfirm(pickup = true)
        openCart(activity)
        // The fragment is looked up on each call because activity is reassigned after the rebuild,
        // and a kept reference would belong to the destroyed activity.
        fun cart() = activity.shown<CartDeliveryFragment>()
        fun card() = cart()?.view?.findViewById<RecyclerView>(R.id.promoRecycler)?.getChildAt(0)?.findViewById<TextView>(R.id.unselectedGiftTypeView)
        assertTrue(waitUntil { card()?.text == "Выбрать подарок" })
        // The cart's recommendations: each category's first dish it lacks that needs no size (not «Маргарита»).
        val recommended = cart()!!.requireView().findViewById<RecyclerView>(R.id.recommendedRecycler)
        // A card's first text may run over several lines; only its first line, the dish name, is
        // compared.
        fun names() = (0 until recommended.childCount).map { ((recommended.getChildAt(it) as android.view.ViewGroup).getChildAt(0) as TextView).text.lines().first() }
        assertTrue(waitUntil { names().take(2) == listOf("Ролл «Филадельфия»", "Пицца «Пепперони»") })
        card()!!.performClick()
        fun dialog() = cart()!!.childFragmentManager.findFragmentByTag("PromoEventDialog") as? PromoEventDialog
        // The gift rows live in a fragment placed in the dialog's giftContainer, found through the
        // dialog's own child fragment manager.
        fun row(i: Int) = dialog()?.childFragmentManager?.findFragmentById(R.id.giftContainer)?.view?.findViewById<RecyclerView>(R.id.recycler)?.getChildAt(i)
        assertTrue(waitUntil { row(1) != null })
        // The system rebuilds the activity while the chooser is open: the rebuilt chooser still lists the gifts.
        activity = launched.recreate().get()
        assertTrue(waitUntil { row(1) != null })
        // Two taps go on the first gift and one on the second; the third is refused, so the choice
        // holds at 2 and 0, the card's limit.
        repeat(2) { row(0)!!.findViewById<android.view.View>(R.id.additionalPlus).performClick() }
        row(1)!!.findViewById<android.view.View>(R.id.additionalPlus).performClick()
        assertTrue(waitUntil { row(0)!!.findViewById<TextView>(R.id.additionalCount).text.toString() == "2" })
        assertEquals("0", row(1)!!.findViewById<TextView>(R.id.additionalCount).text.toString())
        (dialog()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fun counts() = backend.cart(token)!!.getAsJsonArray("promoLines")[0].asJsonObject.getAsJsonObject("bonus")
            .getAsJsonArray("items").map { it.asJsonObject.get("count").asInt }
        // The backend's bonus items for the first promo line must read 2 and 0, and the dialog
        // must be gone after the positive button.
        assertTrue(waitUntil { counts() == listOf(2, 0) && dialog() == null })
        launched.pause().stop().destroy()
    }

    @Test
    fun promoCodeBelowItsMinimumShowsItsErrorOnTheCard() {
        signIn("79990002502")
        // The code applies to 3 rolls; 2 of them taken off leave the cart below its minimum sum.
        cartOf(102 to 3)
        postJson("cart/promocode", token, """{"promocode": "OBTEREL10"}""")
        // A negative count takes lines off: 1287 drops to 429, which is what the card's 1000 ₽
        // message refers to.
        postJson("cart/product", token, """{"productId": 102, "count": -2}""")
        val cart = openCart(launchAndConfirm(pickup = true))
        fun card() = cart.view?.findViewById<RecyclerView>(R.id.promoRecycler)?.getChildAt(0)
        assertTrue(waitUntil { card()?.findViewById<TextView>(R.id.description)?.text == "Сумма заказа меньше 1000 ₽" })
        val background = (card()!!.findViewById<android.view.View>(R.id.container).background as android.graphics.drawable.ColorDrawable).color
        // The error text's colour must differ from the card's background, or the message would not
        // be visible.
        assertNotEquals(background, card()!!.findViewById<TextView>(R.id.description).currentTextColor)
    }
}
