/*
 * Runs a feedback screen. It sends a Feedback through the send use case and uploads attached image
 * bytes through the upload use case, reporting both to the view state. Each request turns loading
 * on first, and each callback turns it off before it reports a result. Successful uploads are
 * collected in attachments, each pairing the local uri with the id the server returned, and each
 * one is shown to the view as it arrives.
 */
package ru.obterel.android.presenter

import views.SearchFeedbackView
import user.SendFeedbackUseCase
import entity.Feedback
import android.net.Uri
import android.util.Log
import usecase.UseCaseCallback
import model.AttachedImage
import moxy.InjectViewState
import javax.inject.Inject
import ru.obterel.android.R
import media.UploadImageUseCase

@InjectViewState
class SearchFeedbackPresenter @Inject constructor(
    private val sendFeedbackUseCase: SendFeedbackUseCase,
    private val uploadImageUseCase: UploadImageUseCase
) : BasePresenter<SearchFeedbackView>() {
    private val TAG: String = SearchFeedbackPresenter::class.java.simpleName + " mTAG"
    /**
     * Holds every upload the use case accepted with a non-zero id, in arrival order.
     */
    private val attachments = ArrayList<AttachedImage>()

    fun sendFeedback(feedback: Feedback) {
        viewState.showLoading(true)

        sendFeedbackUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                Log.d(TAG, "onSuccess: $result")
                viewState.showLoading(false)
                viewState.onFeedbackSent(true)
            }

            override fun onError(e: Throwable) {
                Log.d(TAG, "onError: ${e.message}")
                viewState.showLoading(false)
                viewState.onFeedbackSent(false)
            }
        }, feedback)
    }

    /**
     * The bytes in `data` are uploaded; `uri` is kept with the returned id for display.
     */
    fun uploadImage(data: ByteArray, uri: Uri) {
        viewState.showLoading(true)

        uploadImageUseCase.execute(object : UseCaseCallback<Int> {
            override fun onSuccess(id: Int) {
                viewState.showLoading(false)
                // An id of 0 counts as a failed upload. It goes through onError, so the user sees
                // the connection message and nothing is added to attachments.
                if (id == 0) {
                    onError(Throwable("Ошибка при загрузке изображения"))
                } else {
                    val attachment = AttachedImage(uri, id)
                    attachments.add(attachment)
                    viewState.showPhotoModel(attachment)
                }
            }


            override fun onError(e: Throwable) {
                Log.d(TAG, "onError: ${e.message}")
                viewState.showLoading(false)
                // The view always shows the same connection message, whatever e contains.
                viewState.showError(R.string.check_connection)
            }

        }, data)
    }
}
