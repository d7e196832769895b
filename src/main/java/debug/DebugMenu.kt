/*
 * Shows a popup anchored to a view with one item, the custom backend address stored in AppCache;
 * the item has no click action.
 */
package debug

import android.view.View
import android.widget.PopupMenu
import ru.obterel.android.data.cache.AppCache

/** Testers' menu on the version line: shows which backend the app talks to. */
class DebugMenu(private val appCache: AppCache) {
    fun show(anchor: View) {
        PopupMenu(anchor.context, anchor).apply {
            menu.add(appCache.customUserUrl)
            show()
        }
    }
}
