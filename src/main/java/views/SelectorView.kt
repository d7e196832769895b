/*
 * Carries one combo group's modifiers from presenter to view: SelectorViewState tags each call
 * with its method name, sending the list and group title together under AddToEndSingle and a
 * selection under OneExecution.
 */
package views

import moxy.MvpView
import model.CatalogItemModel

/** The combo chooser: the modifiers of one group, one of which is chosen. */
interface SelectorView : MvpView {
    fun showItems(models: List<CatalogItemModel.ComboModifierModel>, groupTitle: String)
    fun onModifierSelected(modifier: CatalogItemModel.ComboModifierModel)
}

class SelectorViewState : mvp.CommandViewState<SelectorView>(), SelectorView {
    override fun showItems(models: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) =
        command("showItems", mvp.AddToEndSingle) { it.showItems(models, groupTitle) }
    /**
     * A selection carries the whole modifier model, not just an id.
     */
    override fun onModifierSelected(modifier: CatalogItemModel.ComboModifierModel) =
        command("onModifierSelected", mvp.OneExecution) { it.onModifierSelected(modifier) }
}
