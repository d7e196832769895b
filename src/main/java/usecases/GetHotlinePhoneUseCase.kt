/*
 * Reads the settings and returns only the hotline phone.
 */
package usecases

import io.reactivex.Single
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase
import javax.inject.Inject

/** The hotline phone from GET info/settings ("" when none is set). */
class GetHotlinePhoneUseCase @Inject constructor(private val api: ApiService) : UseCase<String, Unit>() {
    /**
     * orEmpty turns a null hotlinePhone into "".
     */
    override fun build(params: Unit?): Single<String> = api.getSettings().map { it.hotlinePhone.orEmpty() }
}
