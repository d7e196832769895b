/*
 * Shows a dialog that lists the components of an ordered product so each one can be given a score,
 * and saves the scores through a presenter. newInstance puts the component list and a parent title
 * into the fragment arguments. createPresenter reads that list into the injected presenter, and
 * the presenter sends items back through showComponents into the adapter. The save button calls
 * presenter.saveRatings, and onDismissRequested closes the dialog when the presenter asks.
 */
package ru.obterel.android.view.dialog.rating_score

import mvpview.RatingOrderProductComponentsView
import base.BaseDialogFragment
import base.viewBinding
import android.os.Build
import android.os.Bundle
import android.view.View
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogRatingOrderProdcutComponentsBinding
import ru.obterel.android.presenter.rating_score.RatingOrderProductComponentsPresenter
import rating.RatingItem
import di.AppComponent
import javax.inject.Inject

class RatingOrderProductComponentsDialog : BaseDialogFragment(), RatingOrderProductComponentsView {

    private val binding by viewBinding(DialogRatingOrderProdcutComponentsBinding::bind)
    private val dialogTheme: Int = 22

    /**
     * This is set first by injection in onCreate. Moxy then assigns it through the binder, using
     * the presenter that createPresenter returned.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: RatingOrderProductComponentsPresenter

    /**
     * Lazy, so the presenter is read at first adapter use, after it has been bound. Score changes
     * in the list go straight to presenter.setComponentRating.
     */
    private val adapter: RatingAdapterProvider by lazy {
        RatingAdapterProvider(presenter::setComponentRating)
    }

    @ProvidePresenter
    fun createPresenter(): RatingOrderProductComponentsPresenter {
        // Android 13 (TIRAMISU) adds the typed getParcelableArrayList overload, and older versions
        // use the untyped one. Either call can return null if the key is missing, and that null is
        // passed straight to setComponents.
        val components = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelableArrayList(ARG_COMPONENTS, RatingItem::class.java)
        } else {
            requireArguments().getParcelableArrayList<RatingItem>(ARG_COMPONENTS)
        }
        presenter.setComponents(components)
        return presenter
    }

    private fun buildTitle(): String {
        val builder = StringBuilder()
        val title = requireArguments().getString(ARG_TITLE, "")
        builder.append(getString(R.string.component_rating_dialog_title))
        // For example, the title Pizza gives the resource title followed by a space and "Pizza" in
        // quotes. An empty or missing title leaves only the resource title.
        if (title.isNotEmpty()) builder.append(" \"$title\"")
        return builder.toString()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, so presenter is already set before anything in
        // the base class's onCreate can call createPresenter, which reads it.
        getComponent(AppComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResId() = R.layout.dialog_rating_order_prodcut_components

    override fun getDialogTheme(): Int = dialogTheme

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setTitleText(buildTitle())
        binding.componentsList.setAdapter(adapter)
        binding.saveButton.setOnClickListener { v: View? -> this.onCloseClicked(v) }
    }

    private fun onCloseClicked(v: View?) {
        presenter.saveRatings()
    }

    override fun showComponents(components: List<RatingItem>) {
        adapter.setItems(components)
    }

    override fun onDismissRequested() {
        this.dismiss()
    }

    companion object {
        private const val ARG_TITLE = "androidx.multidex.rating_components.title"
        private const val ARG_COMPONENTS = "androidx.multidex.rating_components.components"

        fun newInstance(
            componentsParentTitle: String,
            components: ArrayList<RatingItem>
        ): RatingOrderProductComponentsDialog {
            val dialog = RatingOrderProductComponentsDialog()
            val bundle = Bundle(2)
            bundle.putString(ARG_TITLE, componentsParentTitle)
            bundle.putParcelableArrayList(ARG_COMPONENTS, components)
            dialog.arguments = bundle
            return dialog
        }
    }
}
