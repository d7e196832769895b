/*
 * Catalog data classes whose fields all have defaults, so each one also has a no-argument
 * constructor and fills missing values with empty lists, zeros or null.
 */
package entity

data class Catalog(
    val products: List<CatalogItem> = emptyList()
)

data class Category(
    val id: Int = 0,
    val name: String = ""
)

/** A dish: its modifier groups say how many of their modifiers may or must be chosen. */
data class CatalogItem(
    val id: Int = 0,
    val categoryId: Int = 0,
    val name: String = "",
    val description: String? = null,
    val weight: String? = null,
    val price: Int = 0,
    val modifierGroups: List<CatalogModifierGroup> = emptyList(),
    val options: List<CatalogItemOption> = emptyList(),
    val tags: List<models.TagItem> = emptyList()
)

/**
 * minCount and maxCount bound how many modifiers a dish may take from this group; both default to
 * 0.
 */
data class CatalogModifierGroup(
    val id: Int = 0,
    val title: String = "",
    val minCount: Int = 0,
    val maxCount: Int = 0,
    val errorText: String? = null,
    val modifiers: List<CatalogModifier> = emptyList()
)

/**
 * By default a modifier may be chosen once (maxCount 1) with quantity 1.
 */
data class CatalogModifier(
    val id: Int = 0,
    val name: String = "",
    val price: Int = 0,
    val maxCount: Int = 1,
    val groupId: Int = 0,
    val quantity: Int = 1
)

data class CatalogItemOption(val id: Int = 0, val name: String = "")
