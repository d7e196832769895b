/*
 * Lets a child fragment ask its parent for an action without knowing the parent's class; the
 * parent implements the interface and decides what to do with each target.
 */
package navigation

import androidx.fragment.app.Fragment

/** A parent fragment that acts on what its child screens ask of it (open the cart, the drawer, ...). */
interface ParentCallbacks {
    /** What a child asks its parent to do. */
    interface Target

    /**
     * The parent tells targets apart by their class or value.
     */
    fun onChildTarget(target: Target)

    companion object {
        /** Hands [target] to [parent] when it takes child requests; otherwise nothing happens. */
        fun dispatch(parent: Fragment, target: Target) {
            (parent as? ParentCallbacks)?.onChildTarget(target)
        }
    }
}
