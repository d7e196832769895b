/*
 * Moves dishes between catalog and cart shapes. Catalog items become card models with their
 * modifier groups and cart count, and the card's choices become CartItemRequests for the cart.
 */
package mappers

import entity.CatalogItem
import entity.CatalogItemOption
import javax.inject.Inject
import model.CatalogItemModel
import models.Cart
import models.CartItem
import request.CartItemRequest
import request.ModifierRequest

/** Turns the backend's dishes into the card's model and the card's choice into cart requests. */
class CartMapper @Inject constructor() {

    /**
     * A group counts picks unless it asks for exactly one. For example, min 1 and max 1 is a
     * single choice, while min 0 and max 3 is counted.
     */
    fun toCatalogItemModel(item: CatalogItem, cart: Cart?): CatalogItemModel =
        CatalogItemModel(
            id = item.id,
            name = item.name,
            description = item.description.orEmpty(),
            price = item.price.toDouble(),
            category = item.categoryId,
            modifierGroups = item.modifierGroups.map { group ->
                CatalogItemModel.ModifierGroup(
                    id = group.id,
                    title = group.title,
                    errorText = group.errorText.orEmpty(),
                    isCounted = !(group.minCount == 1 && group.maxCount == 1),
                    requiredCount = group.minCount,
                    selectionLimit = group.maxCount,
                    modifiers = group.modifiers.map {
                        // Each modifier keeps its group's id, so a choice can be traced back to
                        // its group.
                        CatalogItemModel.CartItemModifier(it.id, it.name, it.price.toDouble(), group.id, it.maxCount)
                    }
                )
            },
            selectableOptions = item.options.map { CatalogItemModel.SelectableOption(it.id, it.name) }
        ).apply {
            // Sums counts over every cart line of this product, since one dish can sit in several
            // lines with different modifiers. For example, lines of 2 and 1 give 3, and no cart
            // gives 0.
            cartCount = cart?.items?.filter { it.productId == item.id }?.sumOf { it.count } ?: 0
        }

    /**
     * The same cart is read for every item, so the counts reflect one snapshot.
     */
    fun toCatalogItemModels(items: List<CatalogItem>, cart: Cart?): List<CatalogItemModel> =
        items.map { toCatalogItemModel(it, cart) }

    /**
     * Works like toCartItem, then sets the chosen option ids; the count stays 1.
     */
    fun toCartItemWithOptions(
        item: CatalogItemModel,
        modifiers: List<CartItem.CartRequestModifier>,
        options: List<CatalogItemOption>
    ): CartItemRequest = toCartItem(item, modifiers).copy(options = options.map { it.id })

    /**
     * Always asks for one unit, while modifiers keep their own counts.
     */
    fun toCartItem(item: CatalogItemModel, modifiers: List<CartItem.CartRequestModifier> = emptyList()): CartItemRequest =
        CartItemRequest(item.id, 1, modifiers.map { ModifierRequest(it.id, it.count) })

    /** A request for [count] more of a cart line's dish with its modifiers and options. */
    fun toRequest(item: CartItem, count: Int = 1): CartItemRequest =
        CartItemRequest(item.productId, count, item.modifiers.map { ModifierRequest(it.id, it.count) }, item.options)

    /**
     * Copies one modifier, selected or not, into the combo model, keeping its group id.
     */
    fun toComboModifier(modifier: CatalogItemModel.CartItemModifier): CatalogItemModel.ComboModifierModel =
        CatalogItemModel.ComboModifierModel(modifier.id, modifier.groupId, modifier.name, modifier.price, modifier.isSelected)
}
