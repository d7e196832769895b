package models

/** A dish's tag, as the catalog names it. */
data class TagItem(val name: String = "")
