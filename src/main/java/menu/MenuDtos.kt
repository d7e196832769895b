package menu

/** An entry of the backend's sidebar menu (info/getSidebarMenuMobile). */
data class BurgerMenuItem(
    val title: String = "",
    val icon: String? = null,
    val url: String = ""
)
