/*
 * Shows one group of combo modifiers and lets the user pick at most one of them. setModels has to
 * run before the view first attaches, because onFirstViewAttach displays whatever list is held at
 * that moment. Tapping a modifier flips its flag and sends the view a new list built from the
 * stored one.
 */
package ru.obterel.android.presenter

import views.SelectorView
import model.CatalogItemModel
import moxy.InjectViewState
import javax.inject.Inject

@InjectViewState
class SelectorOfComboMenuItemsPresenter @Inject constructor() : BasePresenter<SelectorView>() {

    private var comboModifiers: List<CatalogItemModel.ComboModifierModel> = emptyList()
    private var groupTitle: String = ""

    fun setModels(comboModels: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) {
        this.comboModifiers = comboModels
        this.groupTitle = groupTitle
    }

    private fun toggleModifier(comboModifier: CatalogItemModel.ComboModifierModel) {
        val select = !comboModifier.isSelected
        comboModifier.isSelected = select


        val mUpdatedModifiers = comboModifiers
                .map { m -> if (m.id == comboModifier.id) comboModifier else m.copy(isSelected = false) }

        viewState.showItems(mUpdatedModifiers, groupTitle)

    }

    fun selectModifier(comboModifier : CatalogItemModel.ComboModifierModel) {
        toggleModifier(comboModifier)

        // Deselecting the current choice sends the view nothing beyond the updated list.
        if(comboModifier.isSelected) {
            viewState.onModifierSelected(comboModifier)
        }
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showItems(comboModifiers, groupTitle)
    }

}
