/*
 * Lets Dagger inject the Service the module was built with.
 */
package module

import android.app.Service
import dagger.Module
import dagger.Provides

@Module
class NotificationModule(private val service: Service) {
    @Provides
    fun service(): Service = service
}
