/*
 * The contract for screens that give their injection component to others through getComponent().
 */
package injection

/** A screen that hands out the component it was injected from. */
interface ComponentProvider<T> {
    fun getComponent(): T
}
