package catalogitems

import catalogmodel.CatalogSection
import catalogmodel.Product

/** The header of a category in the catalog. */
data class CategoryItem(val categoryId: Int, val name: String) : CatalogSection

/** A category's dishes shown in one horizontal row. */
data class ProductsRow(val categoryId: Int, val products: List<Product>) : CatalogSection
