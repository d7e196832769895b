/*
 * An object form of the fragment viewBinding extension, for callers that pass the fragment
 * explicitly.
 */
package base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import ui.viewBindingWithCleanup

object FragmentBindings {
    /** [fragment]'s view binding, made on first use and forgotten with the view. */
    fun <T : ViewBinding> viewBinding(fragment: Fragment, bind: (View) -> T) = fragment.viewBindingWithCleanup(bind)
}
