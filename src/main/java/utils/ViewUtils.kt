/*
 * dp uses the system density and truncates: at a density of 1.5, 3 becomes 4 and 1 becomes 1.
 */
package utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/** This many dp in pixels. */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Context.isNightMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
