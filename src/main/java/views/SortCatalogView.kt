/*
 * Carries the catalog sort chooser from presenter to view: SortCatalogViewState tags each call
 * with its method name, sending the list under AddToEndSingle and closing and error messages under
 * OneExecution.
 */
package views

import models.SortCatalogModel
import moxy.MvpView

/** The catalog sort chooser. */
interface SortCatalogView : MvpView {
    fun showSortList(sortList: List<SortCatalogModel>, currentSortModel: SortCatalogModel)
    fun closeDialog()
    fun showErrorMessage(error: String?)
}

class SortCatalogViewState : mvp.CommandViewState<SortCatalogView>(), SortCatalogView {
    /**
     * The current sort travels with the whole list in one command.
     */
    override fun showSortList(sortList: List<SortCatalogModel>, currentSortModel: SortCatalogModel) =
        command("showSortList", mvp.AddToEndSingle) { it.showSortList(sortList, currentSortModel) }
    override fun closeDialog() = command("closeDialog", mvp.OneExecution) { it.closeDialog() }
    override fun showErrorMessage(error: String?) = command("showErrorMessage", mvp.OneExecution) { it.showErrorMessage(error) }
}
