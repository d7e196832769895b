/*
 * Fetches one catalog item from the server by the id given through setItemId and shows its tags,
 * or an empty list on failure. setItemId must be called before the first attach, because the
 * request is sent then.
 */
package ru.obterel.android.presenter

import catalog.GetCatalogItemFromRemoteUseCase
import entity.CatalogItem
import javax.inject.Inject
import moxy.InjectViewState
import usecase.UseCaseCallback
import views.TagsView

/** The tags of the dish [setItemId] names, from the backend. */
@InjectViewState
class TagsDialogPresenter @Inject constructor(
    private val getCatalogItemFromRemoteUseCase: GetCatalogItemFromRemoteUseCase
) : BasePresenter<TagsView>() {
    /**
     * Int.MIN_VALUE marks an id that was never set; it is sent as it is if setItemId was skipped.
     */
    private var itemId = Int.MIN_VALUE

    fun setItemId(itemId: Int) {
        this.itemId = itemId
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getCatalogItemFromRemoteUseCase.execute(object : UseCaseCallback<CatalogItem> {
            override fun onSuccess(result: CatalogItem) = viewState.showTags(result.tags)

            override fun onError(error: Throwable) = viewState.showTags(emptyList())
        }, itemId)
    }

    override fun onDestroy() {
        getCatalogItemFromRemoteUseCase.reset()
        super.onDestroy()
    }
}
