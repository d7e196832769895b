/*
 * The contract for screens that own their injection component and expose it as component.
 */
package inject

/** A screen that builds and keeps a Dagger component of its own. */
interface ComponentHolder<T> {
    val component: T
}
