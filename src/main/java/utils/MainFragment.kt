/*
 * Lets a nested screen reach the main shell's router without holding the shell itself.
 */
package utils

import androidx.fragment.app.Fragment
import navigation.Router
import ru.obterel.android.MainTabsFragment

/** What a screen reaches of the main shell: the router of its screens. */
class MainFragmentScope(val tabsRouter: Router)

/** Runs [block] with the main shell (MainTabsFragment) when it is among the activity's screens. */
fun Fragment.withMainFragment(block: MainFragmentScope.() -> Unit) {
    /**
     * Looks only at the activity's top-level fragments; if the shell is not there, the block is
     * skipped silently.
     */
    val main = requireActivity().supportFragmentManager.fragments.firstOrNull { it is MainTabsFragment } as? MainTabsFragment ?: return
    MainFragmentScope(main.router).block()
}
