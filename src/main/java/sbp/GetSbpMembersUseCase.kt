/*
 * Loads the list of fast payment system banks through SbpApiMethods and returns the dictionary
 * field of the answer. params are ignored, so execute can be passed null.
 */
package sbp

import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.sbp.SbpApiMethods
import usecase.UseCase

/** The banks of the fast payment system, from its directory. */
class GetSbpMembersUseCase @Inject constructor(private val api: SbpApiMethods) : UseCase<List<SbpMember>, Unit>() {
    override fun build(params: Unit?): Single<List<SbpMember>> = api.getSbpMembers().map { it.dictionary }
}
