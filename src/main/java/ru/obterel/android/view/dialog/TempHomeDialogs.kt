package ru.obterel.android.view.dialog

// TEMP: stand-ins for the dialogs HomeFragment opens, until their jobs bring them in:
// SearchDishDialog (J8), SortCatalogDialog (J6).

import androidx.fragment.app.DialogFragment

class SearchDishDialog : DialogFragment() {
    companion object {
        fun newInstance() = SearchDishDialog()
    }
}

class SortCatalogDialog : DialogFragment() {
    companion object {
        fun newInstance(): SortCatalogDialog = SortCatalogDialog()
    }
}
