/*
 * Clears the notice record kept in its own preferences file and shows a short toast.
 */
package utils

import android.content.Context
import android.widget.Toast
import ru.obterel.android.R

/** The update notices the user has been shown. */
object UpdateNotices {
    fun clearAll(context: Context) {
        // Drops every key; apply saves in the background.
        context.getSharedPreferences("update_notices", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Tells the user the app is up to date. */
    fun show(context: Context) {
        Toast.makeText(context, R.string.update_notice, Toast.LENGTH_SHORT).show()
    }
}
