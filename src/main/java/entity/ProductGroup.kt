package entity

/** A titled group of dishes the backend recommends. */
data class ProductGroup(val title: String = "", val items: List<CatalogItem> = emptyList())
