package ru.obterel.android

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import cartmodel.CartInfoModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.dialog.CartItemDialog

/** J5: the product card shows the dish from the backend, refuses an empty required group, adds the chosen size. */
@RunWith(AppTestRunner::class)
class ProductCardTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.backend
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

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
        val app = RuntimeEnvironment.getApplication() as ObterelApplication
        val cache = AppCache(app)
        cache.setCityId(1)
        val activity = launchApp().get()

        val dialog = CartItemDialog()
        dialog.arguments = CartItemDialog.createArguments(CartInfoModel(201, null, true, null), "ProductCardTest")
        dialog.show(activity.supportFragmentManager, "CartItemDialog")

        assertTrue(waitUntil { dialog.view?.text(R.id.nameTextView) == "Пицца «Маргарита»" })
        val card = dialog.requireView()
        assertEquals("499 ₽", card.text(R.id.priceTextView))
        assertTrue(card.findViewWithTag<View>("modifier_group_1") != null)
        assertTrue(card.checkBox("30 см +150 ₽") != null)

        // The size group is required: the card refuses and nothing reaches the cart.
        val token = cache.userUuid
        val before = TestBackend.backend.cart(token)?.toString()
        val countBefore = TestBackend.backend.cart(token)?.get("totalCount")?.asInt ?: 0
        card.findViewById<Button>(R.id.addButton).performClick()
        waitUntil(1) { false }
        assertEquals("Выберите: Размер", card.text(R.id.errorTextView))
        assertEquals(before, TestBackend.backend.cart(token)?.toString())

        card.checkBox("30 см +150 ₽")!!.performClick()
        assertEquals("649 ₽", card.text(R.id.priceTextView))
        card.findViewById<Button>(R.id.addButton).performClick()

        assertTrue(waitUntil { card.text(R.id.cartCountTextView) == "В корзине: ${countBefore + 1}" })
        assertEquals(linesOfLargeMargherita(before) + 1, linesOfLargeMargherita(TestBackend.backend.cart(token)?.toString()))
    }
}
