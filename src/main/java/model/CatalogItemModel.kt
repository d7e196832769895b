/*
 * Holds a dish for the product screens together with its changeable choice state. The modifier
 * groups keep isSelected and quantity on each modifier, and the cart lines set through cartItems
 * give cartCount. replaceModifiers, selectedId and setValue write those flags, while totalPrice,
 * isModified and selectedModifier read them back. The flags live on the shared modifier objects,
 * so every holder of the same model sees each change.
 */
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import ru.obterel.android.model.ItemInfo

/** A dish as the screens show it: its price, modifier groups with the current choice, and kitchen comments. */
class CatalogItemModel(
    val id: Int,
    val name: String,
    val description: String,
    val price: Double,
    val category: Int,
    val modifierGroups: List<ModifierGroup>,
    val selectableOptions: List<SelectableOption>
) {
    /**
     * Counts this dish over every cart line, so two lines of it with different modifiers add up;
     * the cartItems setter keeps it current.
     */
    var cartCount: Int = 0
    var itemInfos: List<ItemInfo> = emptyList()

    /** The step by which the dish is added to the cart. */
    val quantityStep: Double = 1.0

    /** The cart's lines; setting them recounts [cartCount] for this dish. */
    var cartItems: List<models.CartItem> = emptyList()
        set(value) {
            field = value
            // Lines are matched by productId only, so lines with counts 2 and 3 of this dish give
            // 5, and an empty list gives 0.
            cartCount = value.filter { it.productId == id }.sumOf { it.count }
        }

    /** The chosen modifier of the first single-choice group (the dish's variant). */
    val selectedModifier: CartItemModifier?
        get() = modifierGroups.firstOrNull { !it.isCounted }?.modifiers?.firstOrNull { it.isSelected }

    /** Whether any modifier is chosen. */
    val isModified: Boolean get() = modifierGroups.any { g -> g.modifiers.any { it.isSelected } }

    /** Chooses just the modifiers of [ids]. */
    fun replaceModifiers(ids: List<Int>) = modifierGroups.forEach { g ->
        g.modifiers.forEach { it.isSelected = it.id in ids; it.quantity = if (it.isSelected) 1 else 0 }
    }

    /** Price of the dish with the chosen modifiers. */
    val totalPrice: Double
        get() = price + modifierGroups.sumOf { g -> g.modifiers.sumOf { it.price * it.quantity } }

    /**
     * The catalog's own modifier with its selection state; price is for one unit and totalPrice
     * multiplies it by quantity, so an unselected modifier adds nothing.
     */
    class CartItemModifier(
        val id: Int,
        val name: String,
        val price: Double,
        val groupId: Int,
        val maxCount: Int,
        var isSelected: Boolean = false,
        var quantity: Int = 0
    )

    class CartItemDetails(val text: String)

    /**
     * isSelected is changed in place, so the same option object carries the choice.
     */
    class SelectableOption(val id: Int, val name: String, var isSelected: Boolean = false)

    /**
     * A group of modifiers. A plain group ([isCounted] false) takes exactly one modifier; a counted one
     * takes from [requiredCount] up to [selectionLimit] (0: no limit) in all.
     */
    class ModifierGroup(
        val id: Int,
        val title: String,
        val errorText: String,
        val isCounted: Boolean,
        val requiredCount: Int,
        val selectionLimit: Int,
        val modifiers: List<CartItemModifier>,
        val comboIds: List<Int>? = null
    ) {
        val hasCounter: Boolean get() = isCounted

        /**
         * Reads the first selected modifier's id, which is null when nothing in the group is
         * chosen.
         */
        var selectedId: Int?
            get() = modifiers.firstOrNull { it.isSelected }?.id
            set(value) {
                modifiers.forEach {
                    // Selects only the modifier whose id equals the value; null or an unknown id
                    // clears the whole group, and quantity follows the flag.
                    it.isSelected = it.id == value
                    it.quantity = if (it.isSelected) 1 else 0
                }
            }

        /** Takes the modifier away if chosen, else adds one while the group's limit allows. */
        fun setValue(modifierId: Int) {
            // first throws NoSuchElementException when no modifier of this group has modifierId.
            val modifier = modifiers.first { it.id == modifierId }
            // A chosen modifier is switched off, so calling twice with the same id undoes the
            // first call.
            if (modifier.quantity > 0) {
                modifier.quantity = 0
            } else if (selectionLimit == 0 || modifiers.sumOf { it.quantity } < selectionLimit) {
                // Each modifier holds at most 1 here; with selectionLimit 2 and two modifiers
                // already at 1, a third stays at 0.
                modifier.quantity = 1
            }
            // isSelected is derived from quantity so the two flags never disagree after a toggle.
            modifier.isSelected = modifier.quantity > 0
        }
    }

    /** A modifier offered in the combo chooser. */
    @Parcelize
    data class ComboModifierModel(
        val id: Int,
        val groupId: Int,
        val name: String,
        val price: Double,
        var isSelected: Boolean
    ) : Parcelable
}
