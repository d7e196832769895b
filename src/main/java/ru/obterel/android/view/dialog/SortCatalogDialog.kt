/*
 * Shows the catalog sort options as a vertical list and reports the user's choice to
 * SortCatalogPresenter. The presenter drives the dialog through showSortList, closeDialog and
 * showErrorMessage. Taps flow back to the presenter through the adapter's callback.
 */
package ru.obterel.android.view.dialog

import views.SortCatalogView
import adapters.SortCatalogAdapter
import models.SortCatalogModel
import base.BaseMvpDialog
import base.viewBinding
import android.os.Bundle
import android.view.View
import android.widget.Toast
import messages.MessageHelper
import androidx.recyclerview.widget.LinearLayoutManager
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.SortCatalogPresenter
import ru.obterel.android.databinding.SortCatalogBinding
import di.MainScreensComponent
import javax.inject.Inject

class SortCatalogDialog : BaseMvpDialog(), SortCatalogView {

    private val binding by viewBinding(SortCatalogBinding::bind)

    @Inject
    @InjectPresenter
    lateinit var presenter: SortCatalogPresenter

    /**
     * The lambda reads presenter only when a row is tapped, so the adapter can be created before
     * onCreate injects the presenter.
     */
    private val sortAdapter = SortCatalogAdapter { sortModel -> presenter.selectSort(sortModel) }

    override fun getLayoutId(): Int = R.layout.sort_catalog_view

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens only when the host provides MainScreensComponent. Otherwise the
        // lateinit presenter is not assigned here, and reading it through createPresenter throws
        // UninitializedPropertyAccessException.
        if (hasComponent(MainScreensComponent::class.java)) {
            getComponent(MainScreensComponent::class.java).inject(this)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecycler()
    }

    override fun showSortList(sortList: List<SortCatalogModel>, currentSortModel: SortCatalogModel) {
        sortAdapter.setItems(sortList, currentSortModel)
    }

    private fun setupRecycler() {
        val binding = this.binding

        binding.sortCatalogRecycler.adapter = sortAdapter
        binding.sortCatalogRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
    }

    override fun closeDialog() {
        dismiss()
    }

    override fun showErrorMessage(error: String?) {
        // A null error is shown as an empty-text toast.
        MessageHelper.showText(this, error.orEmpty(), Toast.LENGTH_SHORT)
    }

    @ProvidePresenter
    fun createPresenter(): SortCatalogPresenter = presenter

    companion object {

        fun newInstance(): SortCatalogDialog = SortCatalogDialog()
    }
}
