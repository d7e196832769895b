/*
 * Gives fragments a lazily created view binding. The first read binds requireView() and registers
 * an observer on the view's lifecycle. When the view is destroyed, the observer runs the cleanup
 * and clears the binding.
 */
package ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds the fragment's view on first use; on view destruction runs [doOnDestroy] and forgets it. */
fun <T : ViewBinding> Fragment.viewBindingWithCleanup(bind: (android.view.View) -> T, doOnDestroy: () -> Unit = {}) =
    object : ReadOnlyProperty<Fragment, T> {
        private var binding: T? = null

        // requireView() throws IllegalStateException if the binding is read before the view exists
        // or after it has been destroyed.
        override fun getValue(thisRef: Fragment, property: KProperty<*>): T = binding ?: bind(requireView()).also {
            binding = it
            // An observer is registered only when a new binding is made. It is tied to the view
            // lifecycle current at that moment, so a recreated view gets its own observer.
            viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    doOnDestroy()
                    // Cleared so the next view gets a fresh binding instead of one holding the
                    // old, destroyed views.
                    binding = null
                }
            })
        }
    }
