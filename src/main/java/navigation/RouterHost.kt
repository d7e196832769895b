/*
 * Lets child screens reach the router their parent screen owns.
 */
package navigation

/** A screen that shows child screens with a router of its own; they reach it as their parent router. */
interface RouterHost {
    val childRouter: Router
}
