/*
 * The event a dish list sends up: which action was taken, on which dish model.
 */
package events

import model.CatalogItemModel

/** A tap on a dish of a list: add one, take one away, or open its card. */
class CartActionEvent(val type: Type, val item: CatalogItemModel) {
    enum class Type { ADD, REMOVE, OPEN }
}
