/*
 * Provision methods through which dependent components such as MainTabsComponent reach the
 * application's cache, API services, and cart and user subjects; AppComponent implements them.
 */
package di

import cart.CartSubject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.data.net.service.ApiService
import user.UserStateSubject

/** What screens with components of their own take from the application's component. */
interface ApplicationComponent {
    fun appCache(): AppCache
    fun apiService(): ApiService
    fun apiMethods(): ApiMethods
    fun cartSubject(): CartSubject
    fun userStateSubject(): UserStateSubject
}
