/*
 * Copies a Feedback into the request body and sends it, returning the answer's success flag.
 */
package user

import entity.Feedback
import io.reactivex.Single
import javax.inject.Inject
import request.FeedbackBody
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** POST info/feedback; answers whether the backend took it. */
class SendFeedbackUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Boolean, Feedback>() {
    /**
     * The Feedback's type, name, message and attachments are copied field by field. A null
     * Feedback throws NullPointerException.
     */
    override fun build(params: Feedback?): Single<Boolean> =
        api.sendFeedback(FeedbackBody(params!!.type, params.name, params.message, params.attachments)).map { it.success }
}
