/*
 * Hands system bar insets to an InsetsTarget, which decides how the view uses them.
 */
package insets

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** How a view takes the system bars' insets. */
interface InsetsTarget {
    fun apply(view: View, insets: Insets)
}

object ViewInsets {
    /** [target] applies the system bars' insets to [view] now and whenever they change. */
    fun applyInsets(view: View, target: InsetsTarget) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            target.apply(v, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()))
            // Returning the insets unconsumed lets child views still receive them.
            windowInsets
        }
        // Asks for a dispatch now, so the target runs once even if no inset change follows.
        ViewCompat.requestApplyInsets(view)
    }
}
