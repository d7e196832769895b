/*
 * Declares the callback the gift choice uses to notify its parent.
 */
package containers

/** The parent of the gift choice, told when the choice is sent. */
interface GiftTypeParent {
    fun onClosed()
}
