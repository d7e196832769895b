package di

/** A screen that keeps the component its child screens inject from. */
interface HasComponent<T> {
    val component: T
}
