/*
 * Issues bonus cards through two endpoints. Both use cases send the same body type and reduce the
 * answer to its success flag.
 */
package user

import io.reactivex.Single
import javax.inject.Inject
import request.BonusCardBody
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** POST user/register with the card holder's data: issues the session user's bonus card. */
class CreateBonusCardUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Boolean, BonusCardBody>() {
    /**
     * params!! throws NullPointerException for a null body. Only the answer's success flag is
     * kept.
     */
    override fun build(params: BonusCardBody?): Single<Boolean> = api.createBonusCard(params!!).map { it.success }
}

/** POST user/addBonusCard: issues the session user's bonus card with the data the account already has. */
class AddBonusCardUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Boolean, BonusCardBody>() {
    /**
     * Same as above but on the addBonusCard endpoint: a body is required and the answer is reduced
     * to success.
     */
    override fun build(params: BonusCardBody?): Single<Boolean> = api.addBonusCard(params!!).map { it.success }
}
