package extensions

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/** This many dp in pixels. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/** Whether the app shows its dark theme. */
fun Context.isNightMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
