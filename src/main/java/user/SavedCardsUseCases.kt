/*
 * Changes saved cards by id. Each use case wraps the id in a CardTokenBody and returns the
 * CardResult as received.
 */
package user

import io.reactivex.Single
import javax.inject.Inject
import request.CardTokenBody
import response.CardResult
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** Makes a saved card the one paid with by default (POST user/setDefaultCardId). */
class SetDefaultCardUseCase @Inject constructor(private val api: ApiMethods) : UseCase<CardResult, Int>() {
    /**
     * params!! throws NullPointerException when no card id is given.
     */
    override fun build(params: Int?): Single<CardResult> = api.setDefaultCard(CardTokenBody(params!!))
}

/** Forgets a saved card (POST user/deleteCardToken). */
class DeleteCardUseCase @Inject constructor(private val api: ApiMethods) : UseCase<CardResult, Int>() {
    /**
     * Needs a card id, like the use case above. A null value throws NullPointerException.
     */
    override fun build(params: Int?): Single<CardResult> = api.deleteCard(CardTokenBody(params!!))
}
