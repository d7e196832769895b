/*
 * Carries the dish search dialog from presenter to view. SearchViewState turns each call into a
 * command tagged with the method name. The results, history, layout and loading flag are
 * AddToEndSingle, while the cart item dialog, single-item refresh, errors and messages are
 * OneExecution.
 */
package views

import model.CatalogItemModel
import moxy.MvpView

/** The dish search dialog. */
interface SearchView : MvpView {
    fun showItems(items: List<CatalogItemModel>, isSearchItems: Boolean)
    fun showCartItemDialog(id: Int)
    fun showLoading(value: Boolean)
    fun showSearchHistory(history: List<String>)
    fun showSearchLayout()
    fun refreshItemById(id: Int)
    fun showError(e: Throwable)
    fun showMessage(message: String?)
}

class SearchViewState : mvp.CommandViewState<SearchView>(), SearchView {
    /**
     * The items and their isSearchItems flag go in one command, so they always reach the view
     * together.
     */
    override fun showItems(items: List<CatalogItemModel>, isSearchItems: Boolean) =
        command("showItems", mvp.AddToEndSingle) { it.showItems(items, isSearchItems) }
    override fun showCartItemDialog(id: Int) = command("showCartItemDialog", mvp.OneExecution) { it.showCartItemDialog(id) }
    override fun showLoading(value: Boolean) = command("showLoading", mvp.AddToEndSingle) { it.showLoading(value) }
    override fun showSearchHistory(history: List<String>) = command("showSearchHistory", mvp.AddToEndSingle) { it.showSearchHistory(history) }
    override fun showSearchLayout() = command("showSearchLayout", mvp.AddToEndSingle) { it.showSearchLayout() }
    override fun refreshItemById(id: Int) = command("refreshItemById", mvp.OneExecution) { it.refreshItemById(id) }
    override fun showError(e: Throwable) = command("showError", mvp.OneExecution) { it.showError(e) }
    /**
     * A null message is relayed unchanged.
     */
    override fun showMessage(message: String?) = command("showMessage", mvp.OneExecution) { it.showMessage(message) }
}
