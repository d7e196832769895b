/*
 * Every call on this view state is add-to-end-single, so a returning view gets back the last
 * content, progress flag and error flag.
 */
package view

import entity.InfoPage
import moxy.MvpView
import mvp.CommandViewState
import mvp.AddToEndSingle

interface AgreementView : MvpView {
    fun showContent(data: InfoPage)

    fun setProgressVisible(value: Boolean)

    fun setErrorVisible(value: Boolean)
}

/**
 * Tags equal the method names, which gives one slot per kind of call.
 */
class AgreementViewState : CommandViewState<AgreementView>(), AgreementView {
    override fun showContent(data: InfoPage) = command("showContent", AddToEndSingle) { it.showContent(data) }

    override fun setProgressVisible(value: Boolean) = command("setProgressVisible", AddToEndSingle) { it.setProgressVisible(value) }

    override fun setErrorVisible(value: Boolean) = command("setErrorVisible", AddToEndSingle) { it.setErrorVisible(value) }
}
