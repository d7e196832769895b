/*
 * Downloads and decodes the image on a new thread per call, then uses View.post to set the bitmap
 * and fire one of the two callbacks on the view's thread.
 */
package util

import android.graphics.BitmapFactory
import android.widget.ImageView

/** Loads an image by URL into a view off the main thread and reports whether it came. */
object AvatarLoader {
    /** The locale the app shows its texts in. */
    fun currentLocale(): java.util.Locale = java.util.Locale.getDefault()

    fun load(view: ImageView, url: String?, onLoaded: () -> Unit = {}, onFailed: () -> Unit = {}) {
        Thread {
            // A null or malformed URL, a network error or undecodable data all end here as a null
            // bitmap, which leads to onFailed.
            val bitmap = runCatching { java.net.URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            view.post {
                if (bitmap == null) onFailed() else {
                    view.setImageBitmap(bitmap)
                    onLoaded()
                }
            }
        }.start()
    }

    fun load(view: ImageView, url: String?) = load(view, url, {}, {})
}
