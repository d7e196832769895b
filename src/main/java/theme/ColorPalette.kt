/*
 * Resolves colours for the design-system views. getColor reads a colour resource through
 * ContextCompat. color maps a string key to a Token, then to that token's resource.
 */
package theme

import android.content.Context
import androidx.core.content.ContextCompat
import javax.inject.Inject
import ru.obterel.android.R

/** The app's colour theme, kept by AppCache and handed to the design-system views. */
class ColorPalette @Inject constructor(private val context: Context) {
    /** The colour of a colour resource. */
    fun getColor(id: Int): Int = ContextCompat.getColor(context, id)

    /** The colour of the theme's [Token] with this key. */
    fun color(key: String): Int = getColor(Token.entries.first { it.key == key }.colorRes)

    /** The theme's named colours. */
    enum class Token(val key: String, val colorRes: Int) {
        // The key strings must match what callers pass to color(). An unmatched key makes first()
        // throw NoSuchElementException.
        CONTROL_COLOR_SECONDARY("control_color_secondary", R.color.control_color_secondary),
        CONTROL_ON_COLOR_SECONDARY("control_on_color_secondary", R.color.control_on_color_secondary)
    }
}
