// Stand-in for Yandex MapKit's runtime images (com.yandex.runtime.image): no icon is drawn.
package com.yandex.runtime.image

import android.content.Context

class ImageProvider private constructor() {
    companion object {
        /**
         * The resource id is not kept.
         */
        @JvmStatic
        fun fromResource(context: Context, resourceId: Int) = ImageProvider()
    }
}
