package ru.obterel.android.presenter

import views.SelectorView
import model.CatalogItemModel
import moxy.InjectViewState

@InjectViewState
class SelectorOfComboMenuItemsPresenter : BasePresenter<SelectorView>() {

    private var comboModifiers: List<CatalogItemModel.ComboModifier> = emptyList()
    private var groupTitle: String = ""

    fun setModels(comboModels: List<CatalogItemModel.ComboModifier>, groupTitle: String) {
        this.comboModifiers = comboModels
        this.groupTitle = groupTitle
    }

    /**
     * Single selection: the tapped modifier flips its state and every other one is shown as a
     * deselected copy. Tapping a selected modifier leaves none selected. The stored list is not
     * replaced, so the originals keep their own flags.
     */
    private fun toggleModifier(comboModifier: CatalogItemModel.ComboModifier) {
        val select = !comboModifier.isSelected
        comboModifier.isSelected = select


        val mUpdatedModifiers = comboModifiers
                .map { m -> if (m.id == comboModifier.id) comboModifier else m.copy(isSelected = false) }

        viewState.showModels(mUpdatedModifiers, groupTitle)

    }

    fun selectModifier(comboModifier : CatalogItemModel.ComboModifier) {
        toggleModifier(comboModifier)

        // The selection is reported only when the toggle turned the modifier on.
        if(comboModifier.isSelected) {
            viewState.showModifierSelected(comboModifier)
        }
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.showModels(comboModifiers, groupTitle)
    }

}
