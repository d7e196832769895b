/*
 * Describes one drawer menu entry and builds the fixed entries listed before the backend's menu.
 */
package navitems

/**
 * An entry of the drawer's menu. [url] is a link, or a key of an in-app screen
 * ("departments_navigation_url", "delivery_conditions_navigation_url"); [isRemote] marks the
 * entries the backend's sidebar menu gives.
 */
data class NavItem(
    val url: String,
    val title: String,
    val icon: String?,
    val isRemote: Boolean
) {
    /**
     * defaultItems builds a fresh list on each call, and its one local entry has no icon and
     * isRemote false.
     */
    companion object {
        /** The entries shown before the backend's menu arrives, and above it. */
        fun defaultItems(): List<NavItem> = listOf(
            NavItem("https://obterel.example/privacy", "Политика конфиденциальности", null, false)
        )
    }
}
