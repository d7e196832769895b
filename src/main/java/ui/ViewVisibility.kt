/*
 * Adds short visibility extensions for views, and a fragmentViewBinding wrapper that calls
 * viewBindingWithCleanup with no destroy action.
 */
package ui

import android.view.View

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

/** The fragment's view binding, made on first use and forgotten with the view. */
fun <T : androidx.viewbinding.ViewBinding> androidx.fragment.app.Fragment.fragmentViewBinding(bind: (View) -> T) = viewBindingWithCleanup(bind)
