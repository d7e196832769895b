/*
 * Fetches the bonus program from ApiService. params are ignored, so null is accepted.
 */
package user

import entity.BonusProgram
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** GET info/bonusProgram. */
class GetBonusProgramUseCase @Inject constructor(private val api: ApiService) : UseCase<BonusProgram, Unit>() {
    override fun build(params: Unit?): Single<BonusProgram> = api.bonusProgram()
}
