/*
 * Lets the cart's login fragment take its fields through AppComponent, which extends this
 * interface.
 */
package di

import ru.obterel.android.view.fragment.LoginFromCartFragment

/** The phone login screen's component. */
interface LoginComponent {
    fun inject(fragment: LoginFromCartFragment)
}
