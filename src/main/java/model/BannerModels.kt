/*
 * Turns a backend banner into the model the story strip shows, mapping its type text onto a fixed
 * set of kinds. It also names the load states of a story's image.
 */
package model

import entity.Banner

/** A story of a promo page and where its "about" button leads. */
data class BannerModel(
    val id: Int,
    val title: String?,
    val imageUrl: String?,
    val backgroundColor: String?,
    val imageScale: String?,
    val type: Type,
    val link: String?,
    val targetId: Int?,
    val extra: Int?
) {
    enum class Type { PAGE, CATEGORY, PRODUCT, BONUS_CARD, UNDEFINED }

    companion object {
        /**
         * The type is matched by exact enum name, case included, so any other text (for example
         * "page" in lower case) gives UNDEFINED.
         */
        fun from(banner: Banner) = BannerModel(
            banner.id, banner.title, banner.imageUrl, banner.backgroundColor, banner.imageScale,
            Type.values().firstOrNull { it.name == banner.type } ?: Type.UNDEFINED,
            banner.link, banner.targetId, banner.extra
        )
    }
}

/** How far the image of a story has loaded. */
data class BannerImageState(val status: Status) {
    enum class Status { LOADING, SUCCESS, FAILED }
}
