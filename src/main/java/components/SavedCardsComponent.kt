/*
 * Declares the Dagger graph for the saved cards screen: it draws on both AppComponent and
 * ActivityComponent, adds SavedCardsModule, and injects SavedCardsFragment within FragmentScope.
 */
package components

import component.ActivityComponent
import dagger.Component
import di.AppComponent
import modules.FragmentScope
import modules.SavedCardsModule
import ru.obterel.android.view.fragment.SavedCardsFragment

/** The saved cards screen's component: the activity's router, the user's card calls. */
@FragmentScope
@Component(dependencies = [AppComponent::class, ActivityComponent::class], modules = [SavedCardsModule::class])
interface SavedCardsComponent {
    fun inject(fragment: SavedCardsFragment)
}
