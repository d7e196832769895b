/*
 * Thin wrappers over Kotlin's own list functions; they hold no state.
 */
package util

object CollectionUtils {
    fun <T> newList(): MutableList<T> = mutableListOf()

    fun <T> toList(items: Iterable<T>): List<T> = items.toList()
}
