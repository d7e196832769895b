/*
 * Declares the view calls of one dish's component ratings and their Moxy view state.
 */
package mvpview

import moxy.MvpView
import mvp.AddToEndSingle
import mvp.CommandViewState
import mvp.OneExecution
import rating.RatingItem

/** The component ratings of one dish. */
interface RatingOrderProductComponentsView : MvpView {
    /**
     * Receives the full list of component ratings at once.
     */
    fun showComponents(components: List<RatingItem>)
    /**
     * Asks the view to close itself.
     */
    fun onDismissRequested()
}

class RatingOrderProductComponentsViewState : CommandViewState<RatingOrderProductComponentsView>(), RatingOrderProductComponentsView {
    /**
     * The latest list is kept and shown again to a recreated view.
     */
    override fun showComponents(components: List<RatingItem>) = command("showComponents", AddToEndSingle) { it.showComponents(components) }
    /**
     * One-shot, so a recreated view is not closed a second time.
     */
    override fun onDismissRequested() = command("onDismissRequested", OneExecution) { it.onDismissRequested() }
}
