package component

import analytics.AnalyticsUtility
import cart.CheckStopListUseCase
import cart.LocalCartErrorSubject
import catalog.UpdateCatalogUseCase
import dagger.Component
import di.AppComponent
import javax.inject.Scope
import module.ActivityModule
import navigation.NavigatorHolder
import navigation.Router
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.view.base.BaseActivity

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope

/** What the activity component takes from the application's component. */
interface BaseActivityComponentDependencies {
    fun appCache(): AppCache
    fun analyticsUtility(): AnalyticsUtility
    fun router(): Router
    fun navigatorHolder(): NavigatorHolder
    fun localCartErrorSubject(): LocalCartErrorSubject
    fun checkStopListUseCase(): CheckStopListUseCase
    fun updateCatalogUseCase(): UpdateCatalogUseCase
}

@ActivityScope
@Component(dependencies = [AppComponent::class], modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(activity: BaseActivity)
}

object ComponentFactory {
    fun builder(): DaggerActivityComponent.Builder = DaggerActivityComponent.builder()
}
