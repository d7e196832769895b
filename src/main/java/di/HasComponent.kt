/*
 * getComponent returns a T, so each screen can expose its own component interface to its children.
 */
package di

/** A screen that gives its children a component. */
interface HasComponent<T> {
    fun getComponent(): T
}
