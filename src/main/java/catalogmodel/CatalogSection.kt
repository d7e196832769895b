package catalogmodel

/** A row of the home catalog: a category header, a dish, or a category's dishes in one row. */
interface CatalogSection

/** A dish of the catalog. */
data class Product(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val price: Int,
    val weight: String?
) : CatalogSection
