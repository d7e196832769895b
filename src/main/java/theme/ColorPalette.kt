package theme

import android.content.Context
import androidx.core.content.ContextCompat
import javax.inject.Inject

/** The app's colour theme, kept by AppCache and handed to the design-system views. */
class ColorPalette @Inject constructor(private val context: Context) {
    /** The colour of a colour resource. */
    fun getColor(id: Int): Int = ContextCompat.getColor(context, id)
}
