/*
 * Carries a dish's tags to the view, with TagsViewState relaying showTags as an AddToEndSingle
 * command.
 */
package views

import models.TagItem
import moxy.MvpView

/** The tags of a dish. */
interface TagsView : MvpView {
    fun showTags(tags: List<TagItem>)
}

class TagsViewState : mvp.CommandViewState<TagsView>(), TagsView {
    override fun showTags(tags: List<TagItem>) = command("showTags", mvp.AddToEndSingle) { it.showTags(tags) }
}
