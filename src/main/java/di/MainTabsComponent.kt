/*
 * A separate FragmentScope Dagger component that AppComponent does not extend. It reads
 * application objects through ApplicationComponent's provision methods and activity objects
 * through ActivityComponent, and adds FragmentModule; both dependencies must be supplied to build
 * it.
 */
package di

import component.ActivityComponent
import dagger.Component
import modules.FragmentModule
import modules.FragmentScope
import ru.obterel.android.MainTabsFragment

/** The main shell's component: its own router and navigator holder for the drawer's content. */
@FragmentScope
@Component(dependencies = [ApplicationComponent::class, ActivityComponent::class], modules = [FragmentModule::class])
interface MainTabsComponent {
    fun inject(fragment: MainTabsFragment)
}
