/*
 * Declares the push service's Dagger graph. ServiceComponent reads bindings from AppComponent and
 * NotificationModule, and objects bound in ServiceScope live as long as the component that injects
 * FireBaseMessagingService.
 */
package component

import dagger.Component
import javax.inject.Scope
import di.AppComponent
import module.NotificationModule
import repositories.MessagesRepository
import ru.obterel.android.firebase.FireBaseMessagingService

/** What the push service's component takes from the application's component, beside the cache. */
interface ServiceComponentDependencies {
    fun messagesRepository(): MessagesRepository
}

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope

@ServiceScope
@Component(dependencies = [AppComponent::class], modules = [NotificationModule::class])
interface ServiceComponent {
    fun inject(service: FireBaseMessagingService)
}
