/*
 * A hook for the back press that answers its caller with a Boolean.
 */
package base

interface BackPressListener {
    fun onBackPressed(): Boolean
}
