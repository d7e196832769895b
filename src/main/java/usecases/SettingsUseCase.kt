/*
 * Passes the settings request through unchanged, with no parameters used.
 */
package usecases

import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import settings.Settings
import usecase.UseCase

class SettingsUseCase @Inject constructor(private val api: ApiService) : UseCase<Settings, Unit>() {
    override fun build(params: Unit?): Single<Settings> = api.getSettings()
}
