/*
 * Lets the launch fragment take its fields from AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.fragment.LaunchFragment

interface LaunchComponent {
    fun inject(fragment: LaunchFragment)
}
