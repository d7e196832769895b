/*
 * Loads the catalog sort options when the view first attaches and sends the user's choice back.
 * The get use case returns the option list paired with the currently selected option, and both go
 * to showSortList. Selecting an option sends that model and closes the dialog on success. Either
 * failure shows only the throwable's message, which may be null.
 */
package ru.obterel.android.presenter

import views.SortCatalogView
import catalog.GetSortCatalogUseCase
import catalog.SendSortCatalogUseCase
import models.SortCatalogModel
import usecase.UseCaseCallback
import javax.inject.Inject
import moxy.InjectViewState

@InjectViewState
class SortCatalogPresenter @Inject constructor(
    private val sendSortCatalogUseCase: SendSortCatalogUseCase,
    private val getSortCatalogUseCase: GetSortCatalogUseCase
) : BasePresenter<SortCatalogView>() {

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadSortOptions()
    }

    /**
     * Public so the view can reload; the use case receives null params.
     */
    fun loadSortOptions() {
        getSortCatalogUseCase.execute(
            object : UseCaseCallback<Pair<List<SortCatalogModel>, SortCatalogModel>> {
                override fun onSuccess(result: Pair<List<SortCatalogModel>, SortCatalogModel>) {
                    viewState.showSortList(result.first, result.second)
                }

                override fun onError(e: Throwable) {
                    viewState.showErrorMessage(e.message)
                }
            },
            null
        )
    }

    fun selectSort(sort: SortCatalogModel) {
        sendSortCatalogUseCase.execute(
            object : UseCaseCallback<Boolean> {
                // The Boolean result is not checked, so any success closes the dialog.
                override fun onSuccess(t: Boolean) {
                    viewState.closeDialog()
                }

                override fun onError(e: Throwable) {
                    viewState.showErrorMessage(e.message)
                }

            },
            sort
        )
    }

}
