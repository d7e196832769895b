/*
 * Lets the user rate the components of an ordered product on a working list and writes the ratings
 * back only on save. setComponents keeps the caller's list and builds componentItems from each
 * item's copy(). Edits go to componentItems, and saveRatings writes each rating back by position
 * before asking the view to close. setComponents must run before the first attach for the items to
 * be shown.
 */
package ru.obterel.android.presenter.rating_score

import moxy.InjectViewState
import mvpview.RatingOrderProductComponentsView
import rating.RatingItem
import ru.obterel.android.presenter.BasePresenter
import javax.inject.Inject

@InjectViewState
class RatingOrderProductComponentsPresenter @Inject constructor() : BasePresenter<RatingOrderProductComponentsView>() {
    private var originalComponents: ArrayList<RatingItem> = ArrayList()
    private var componentItems: List<RatingItem> = emptyList()

    private fun showComponents() {
        viewState.showComponents(componentItems)
    }

    fun setComponentRating(rating: Float, index: Int) {
        // index must lie within componentItems, which is empty until setComponents receives a
        // non-empty list.
        componentItems[index].rating = rating
    }

    fun setComponents(components: ArrayList<RatingItem>?) {
        // A null or empty list is ignored, which leaves any earlier lists in place.
        if (components == null || components.isEmpty()) {
            return
        }
        originalComponents = components
        val copy: MutableList<RatingItem> = ArrayList(components.size)
        for (component in components) {
            copy.add(component.copy())
        }
        componentItems = copy
    }

    fun saveRatings() {
        var index = 0
        for (component in componentItems) {
            // Matches items by position: the rating of copy 2 goes to original 2, and both lists
            // have the same size from setComponents.
            originalComponents[index].rating = component.rating
            index++
        }
        viewState.onDismissRequested()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        showComponents()
    }
}
