/*
 * Declares the activity-level Dagger graph. ActivityComponent takes its bindings from AppComponent
 * and ActivityModule, keeps ActivityScope objects for one BaseActivity, and is built through
 * ComponentFactory, which hands out Dagger's builder for it.
 */
package component

import cart.LocalCartErrorSubject
import cart.StopListSubject
import catalog.CatalogSubject
import dagger.Component
import di.AppComponent
import javax.inject.Scope
import module.ActivityModule
import navigation.NavigatorHolder
import navigation.Router
import ru.obterel.android.view.base.BaseActivity

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope

/** What the activity component takes from the application's component. */
interface BaseActivityComponentDependencies {
    fun router(): Router
    fun navigatorHolder(): NavigatorHolder
    fun localCartErrorSubject(): LocalCartErrorSubject
    fun stopListSubject(): StopListSubject
    fun catalogSubject(): CatalogSubject
}

@ActivityScope
@Component(dependencies = [AppComponent::class], modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(activity: BaseActivity)
}

object ComponentFactory {
    /**
     * Callers must give the builder an AppComponent before build(), because the component depends
     * on it.
     */
    fun builder(): DaggerActivityComponent.Builder = DaggerActivityComponent.builder()
}
