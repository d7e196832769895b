package utils

import android.content.Context

/** The update notices the user has been shown. */
object UpdateNotices {
    fun clearAll(context: Context) {
        context.getSharedPreferences("update_notices", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
