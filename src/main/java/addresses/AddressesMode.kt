/*
 * Default's constructor is private, so create() is the one way to get it.
 */
package addresses

/** How the address confirmation opens: [Default] edits the cart's address as it is. */
sealed class AddressesMode {
    class Default private constructor() : AddressesMode() {
        companion object {
            fun create(): AddressesMode = Default()
        }
    }
}
