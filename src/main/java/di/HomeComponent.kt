/*
 * Lets the home fragment take its fields from AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.fragment.HomeFragment

/** The home catalog's component. */
interface HomeComponent {
    fun inject(fragment: HomeFragment)
}
