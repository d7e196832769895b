/*
 * Walks a fresh start from the first screen to the home catalog and checks the dish card dialog
 * against the backend's catalog. The test taps past the opening screen, opens the second category,
 * finds the Margherita row by name, and then uses the card to add the dish. The cart is compared
 * before and after through the backend, counting only lines with product 201 and modifier 1002
 * alone, so other items in the cart do not disturb the count.
 */
package ru.obterel.android

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.fragment.BonusProgramFragment

/**
 * A new user's first tap on a dish of the home catalog (tutorial passed, no city chosen) opens the card with the
 * dish from the backend; it refuses an empty required group and adds the chosen size.
 */
class ProductCardTest : AppTest() {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Matches only direct CheckBox children of the modifier container, by exact text, and gives
     * null when none matches.
     */
    private fun View.checkBox(text: String): CheckBox? {
        val container = findViewById<android.view.ViewGroup>(R.id.modifierGroupsContainer)
        return (0 until container.childCount).map(container::getChildAt)
            .filterIsInstance<CheckBox>().firstOrNull { it.text.toString() == text }
    }

    /** How many Margheritas of 30 cm (modifier 1002 alone) the cart's JSON holds. */
    private fun linesOfLargeMargherita(cartJson: String?): Int =
        (cartJson?.let { com.google.gson.JsonParser.parseString(it).asJsonObject.getAsJsonArray("items") } ?: com.google.gson.JsonArray())
            .map { it.asJsonObject }
            .filter { it.get("productId").asInt == 201 && it.getAsJsonArray("modifiers").map { m -> m.asJsonObject.get("id").asInt } == listOf(1002) }
            .sumOf { it.get("count").asInt }

    @Test
    fun addsDishWithChosenSizeAndRefusesEmptyRequiredGroup() {
        backend.clearCarts()
        val activity = launchApp().get()
        // The app opens on BonusProgramFragment, and a tap on its toolbar leads on to the home
        // screen.
        assertTrue(waitUntil { (activity.screen as? BonusProgramFragment)?.view != null })
        activity.screen!!.requireView().findViewById<View>(R.id.toolbar).performClick()
        fun home() = activity.home
        // The home catalog shows three categories, and the second one holds the dish.
        assertTrue(waitUntil { home()?.view?.findViewById<RecyclerView>(R.id.rvCategory)?.childCount == 3 })
        home()!!.requireView().findViewById<RecyclerView>(R.id.rvCategory).getChildAt(1).performClick()
        val catalog = home()!!.requireView().findViewById<RecyclerView>(R.id.rvCatalog)
        // The row is found by its name rather than its position, and gives null until that row is
        // bound.
        val dish = { (0 until catalog.childCount).map(catalog::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.productName)?.text?.toString() == "Пицца «Маргарита»" } }
        assertTrue(waitUntil { dish() != null })
        dish()!!.performClick()

        val dialog = { home()?.childFragmentManager?.findFragmentByTag("CartItemDialog") as? CartItemDialog }
        assertTrue(waitUntil { dialog()?.view?.text(R.id.nameTextView) == "Пицца «Маргарита»" })
        val card = dialog()!!.requireView()
        assertEquals("499 ₽", card.text(R.id.priceTextView))
        // The tag modifier_group_1 marks the size group's view on the card.
        assertTrue(card.findViewWithTag<View>("modifier_group_1") != null)
        assertTrue(card.checkBox("30 см +150 ₽") != null)

        // The size group is required: the card refuses and nothing reaches the cart.
        val before = backend.cart(token)?.toString()
        // Counts 0 when the user has no cart yet.
        val countBefore = backend.cart(token)?.get("totalCount")?.asInt ?: 0
        card.findViewById<Button>(R.id.addButton).performClick()
        // Lets pending work run, so an add sent by mistake would reach the backend before the
        // comparison below.
        waitUntil(1) { false }
        assertEquals("Выберите: Размер", card.text(R.id.errorTextView))
        assertEquals(before, backend.cart(token)?.toString())

        card.checkBox("30 см +150 ₽")!!.performClick()
        // The price shown is 499 + 150 = 649.
        assertEquals("649 ₽", card.text(R.id.priceTextView))
        card.findViewById<Button>(R.id.addButton).performClick()

        // The card's cart counter rises by exactly one from its earlier total.
        assertTrue(waitUntil { card.text(R.id.cartCountTextView) == "В корзине: ${countBefore + 1}" })
        // Exactly one more 30 cm Margherita line must be in the cart than before.
        assertEquals(linesOfLargeMargherita(before) + 1, linesOfLargeMargherita(backend.cart(token)?.toString()))
    }
}
