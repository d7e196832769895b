/*
 * Converts pixels to dp, truncated: 1920 px at density 3.0 gives 640.
 */
package metrics

import android.content.res.Resources

object RowUtils {
    /** The display height [heightPx] in dp: the room placeholder rows (sized in dp) have to fill. */
    fun fitCount(heightPx: Int): Int = (heightPx / Resources.getSystem().displayMetrics.density).toInt()
}

/** The same measure under the name the payment list's placeholder uses. */
typealias HeightUtils = RowUtils
