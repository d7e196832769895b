package entity

/** A group of dishes the backend recommends. */
data class ProductGroup(val items: List<CatalogItem> = emptyList())
