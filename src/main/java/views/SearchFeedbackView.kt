/*
 * Carries the feedback dialog from presenter to view: SearchFeedbackViewState wraps each call in a
 * command tagged with the method name, with only showLoading under AddToEndSingle and the sent
 * result, each attached photo and errors under OneExecution.
 */
package views

import model.AttachedImage
import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution

/** The feedback dialog: text and attached photos. */
interface SearchFeedbackView : MvpView {
    fun onFeedbackSent(isFinished: Boolean)
    fun showLoading(isShow: Boolean)
    fun showPhotoModel(photoModel: AttachedImage)
    fun showError(message: Int)
}

class SearchFeedbackViewState : CommandViewState<SearchFeedbackView>(), SearchFeedbackView {
    override fun onFeedbackSent(isFinished: Boolean) = command("onFeedbackSent", OneExecution) { it.onFeedbackSent(isFinished) }
    override fun showLoading(isShow: Boolean) = command("showLoading", AddToEndSingle) { it.showLoading(isShow) }
    /**
     * There is one command per photo, because each call hands a single AttachedImage to the view.
     */
    override fun showPhotoModel(photoModel: AttachedImage) = command("showPhotoModel", OneExecution) { it.showPhotoModel(photoModel) }
    override fun showError(message: Int) = command("showError", OneExecution) { it.showError(message) }
}
