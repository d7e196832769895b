/*
 * Runs the profile, bonus program and settings requests together and combines them into one
 * Result, keeping only the settings' bonus codes.
 */
package user

import entity.BonusProgram
import io.reactivex.Single
import javax.inject.Inject
import model.User
import ru.obterel.android.data.net.service.ApiService
import settings.BonusCodes
import usecase.UseCase

/** The profile, the bonus program and the settings' bonus codes, loaded together. */
class GetUserWithBonusProgramAndSettingsUseCase @Inject constructor(private val api: ApiService) :
    UseCase<GetUserWithBonusProgramAndSettingsUseCase.Result, Unit>() {

    /**
     * bonusCodes stays nullable because the settings may not include them.
     */
    class Result(val user: User, val bonusProgram: BonusProgram, val bonusCodes: BonusCodes?)

    /**
     * zip emits only when all three requests succeed. The first error fails the whole result and
     * disposes the other requests.
     */
    override fun build(params: Unit?): Single<Result> =
        Single.zip(api.getProfile(), api.bonusProgram(), api.getSettings()) { user, program, settings ->
            Result(user, program, settings.bonusCodes)
        }
}
