// Stand-in for Yandex MapKit's runtime images (com.yandex.runtime.image): an icon is its resource id.
package com.yandex.runtime.image

import android.content.Context

class ImageProvider private constructor(val resourceId: Int) {
    companion object {
        @JvmStatic
        fun fromResource(context: Context, resourceId: Int) = ImageProvider(resourceId)
    }
}
