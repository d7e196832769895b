/*
 * Requests the backend settings and, once the request succeeds, answers a LocalizationSettings
 * built with no arguments. A failed request fails the Single.
 */
package localization

import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import settings.LocalizationSettings
import usecase.UseCase

class GetLocalizationSettingsUseCase @Inject constructor(private val api: ApiService) : UseCase<LocalizationSettings, Unit>() {
    override fun build(params: Unit?): Single<LocalizationSettings> = api.getSettings().map { LocalizationSettings() }
}
