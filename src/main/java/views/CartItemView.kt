/*
 * Declares the product card's contract: loading, the item itself, its options and modifier groups,
 * and error reporting. CartItemViewState turns each call into a command tagged with the method's
 * name. showItem, setLoading, showLoadError and showSelectableOptions are kept as lasting state
 * with AddToEndSingle. Updates, refreshes, scrolling, highlighting, descriptions, details and
 * errors run once with OneExecution. A group is addressed by its integer id when scrolling or
 * highlighting it, but is passed whole when it is redrawn.
 */
package views

import moxy.MvpView
import model.CatalogItemModel

/** The product card. */
interface CartItemView : MvpView {
    fun setLoading(isLoading: Boolean)
    /**
     * Takes a visibility flag and is kept as state. This differs from showLoadErrorMessage, which
     * takes no argument and only runs once.
     */
    fun showLoadError(isVisible: Boolean)
    fun showLoadErrorMessage()
    fun showItem(item: CatalogItemModel)
    /**
     * updateItem and refreshItem both take the whole model and both run once. Only the view
     * decides how they differ.
     */
    fun updateItem(item: CatalogItemModel)
    fun refreshItem(item: CatalogItemModel)
    fun showSelectableOptions(options: List<CatalogItemModel.SelectableOption>)
    fun showModifierDescription(modifier: CatalogItemModel.CartItemModifier, description: String)
    fun showItemDetails(details: CatalogItemModel.CartItemDetails)
    fun updateModifierGroup(group: CatalogItemModel.ModifierGroup)
    fun scrollToModifierGroup(groupId: Int)
    fun highlightModifierGroup(groupId: Int)
    /**
     * One overload takes a message resource id plus the group title. The other takes ready text.
     * Both run once.
     */
    fun showModifierGroupError(messageRes: Int, groupTitle: String)
    fun showModifierGroupError(message: String)
    /**
     * Runs once with the modifiers and the group's title, so the list isn't redrawn when a view
     * attaches again.
     */
    fun showModifierGroup(modifiers: List<CatalogItemModel.ComboModifierModel>, groupTitle: String)
    fun showError(e: Throwable)
}

/**
 * Each override uses the mvp.AddToEndSingle or mvp.OneExecution object named in full. Overloaded
 * methods need distinct tags.
 */
class CartItemViewState : mvp.CommandViewState<CartItemView>(), CartItemView {
    override fun setLoading(isLoading: Boolean) = command("setLoading", mvp.AddToEndSingle) { it.setLoading(isLoading) }
    override fun showLoadError(isVisible: Boolean) = command("showLoadError", mvp.AddToEndSingle) { it.showLoadError(isVisible) }
    override fun showLoadErrorMessage() = command("showLoadErrorMessage", mvp.OneExecution) { it.showLoadErrorMessage() }
    override fun showItem(item: CatalogItemModel) = command("showItem", mvp.AddToEndSingle) { it.showItem(item) }
    override fun updateItem(item: CatalogItemModel) = command("updateItem", mvp.OneExecution) { it.updateItem(item) }
    override fun refreshItem(item: CatalogItemModel) = command("refreshItem", mvp.OneExecution) { it.refreshItem(item) }
    override fun showSelectableOptions(options: List<CatalogItemModel.SelectableOption>) =
        command("showSelectableOptions", mvp.AddToEndSingle) { it.showSelectableOptions(options) }
    override fun showModifierDescription(modifier: CatalogItemModel.CartItemModifier, description: String) =
        command("showModifierDescription", mvp.OneExecution) { it.showModifierDescription(modifier, description) }
    override fun showItemDetails(details: CatalogItemModel.CartItemDetails) = command("showItemDetails", mvp.OneExecution) { it.showItemDetails(details) }
    override fun updateModifierGroup(group: CatalogItemModel.ModifierGroup) = command("updateModifierGroup", mvp.OneExecution) { it.updateModifierGroup(group) }
    override fun scrollToModifierGroup(groupId: Int) = command("scrollToModifierGroup", mvp.OneExecution) { it.scrollToModifierGroup(groupId) }
    override fun highlightModifierGroup(groupId: Int) = command("highlightModifierGroup", mvp.OneExecution) { it.highlightModifierGroup(groupId) }
    /**
     * Tagged showModifierGroupErrorRes rather than showModifierGroupError, so this overload and
     * the plain-text one below never share a tag.
     */
    override fun showModifierGroupError(messageRes: Int, groupTitle: String) =
        command("showModifierGroupErrorRes", mvp.OneExecution) { it.showModifierGroupError(messageRes, groupTitle) }
    override fun showModifierGroupError(message: String) = command("showModifierGroupError", mvp.OneExecution) { it.showModifierGroupError(message) }
    override fun showModifierGroup(modifiers: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) =
        command("showModifierGroup", mvp.OneExecution) { it.showModifierGroup(modifiers, groupTitle) }
    override fun showError(e: Throwable) = command("showError", mvp.OneExecution) { it.showError(e) }
}
