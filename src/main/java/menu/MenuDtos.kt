package menu

/** An entry of the backend's sidebar menu (info/getSidebarMenuMobile). */
data class BurgerMenuItem(
    val id: Int = 0,
    val title: String = "",
    val icon: String? = null,
    val url: String = "",
    val sort: Int = 0
)
