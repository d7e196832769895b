package di

/** A screen that keeps a component of its own. */
interface HasComponent<T> {
    fun getComponent(): T
}
