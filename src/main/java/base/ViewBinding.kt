/*
 * Creates fragment view bindings that are dropped when the view is destroyed, with an optional
 * hook that gets the binding first.
 */
package base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import ui.viewBindingWithCleanup

/** The fragment's view binding, made on first use and forgotten with the view. */
fun <T : ViewBinding> Fragment.viewBinding(bind: (View) -> T) = viewBindingWithCleanup(bind)

/** As [viewBinding]; [onDestroyView] gets the binding when the view is destroyed, before it is forgotten. */
fun <T : ViewBinding> Fragment.viewBinding(bind: (View) -> T, onDestroyView: (T) -> Unit): kotlin.properties.ReadOnlyProperty<Fragment, T> {
    // Remembers the binding made for the current view so that the cleanup can hand it on.
    var made: T? = null
    return viewBindingWithCleanup({ view -> bind(view).also { made = it } }) { made?.let(onDestroyView); made = null }
}
