package models

/** A way to lay out the home catalog, offered by the sort dialog: [mode] as CatalogPreferences keeps it. */
data class SortCatalogModel(val mode: String, val titleRes: Int)
