/*
 * Shows the tags for one item id in a height-limited dialog. newInstance puts the id in the
 * arguments, createPresenter passes it to the injected presenter, and the presenter sends tag
 * lists back through showTags into the adapter.
 */
package ru.obterel.android.view.dialog

import adapters.TagsAdapter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseMvpDialog
import base.viewBinding
import ru.obterel.android.databinding.DialogTagsBinding
import di.MainScreensComponent
import models.TagItem
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.TagsDialogPresenter
import ui.ViewUtils
import views.TagsView

private const val EXTRA_ID_ITEM = "TagsDialog.EXTRA_ID_ITEM"

class TagsDialog : BaseMvpDialog(), TagsView {

    companion object {
        /**
         * The id goes into the arguments Bundle rather than a field, so it is kept when the
         * framework recreates the fragment.
         */
        fun newInstance(itemId: Int): TagsDialog {
            return TagsDialog().apply {
                val args = Bundle()
                args.putInt(EXTRA_ID_ITEM, itemId)
                arguments = args
            }
        }
    }

    private val binding by viewBinding(DialogTagsBinding::bind)

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: TagsDialogPresenter

    /**
     * Lazy, so the adapter is built on first use in onViewCreated and then reused.
     */
    private val adapter by lazy { TagsAdapter() }

    override fun getLayoutRes(): Int? = R.layout.dialog_tags

    @ProvidePresenter
    fun createPresenter(): TagsDialogPresenter {
        arguments?.let {
            // If the id key is missing, Integer.MIN_VALUE is passed. If there are no arguments at
            // all, setItemId is not called.
            presenter.setItemId(
                it.getInt(EXTRA_ID_ITEM, Integer.MIN_VALUE)
            )
        }
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only MainScreensComponent is tried. Injection precedes super.onCreate because createPresenter
        // reads the injected field.
        getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustMaxHeight()
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
    }

    override fun showTags(tags: List<TagItem>) {
        // Replaces whatever list the adapter held before.
        adapter.setItems(tags)
    }

    // Keeps the dialog 102 units shorter than the screen.
    private fun adjustMaxHeight() {
        val screenHeight = resources.displayMetrics.heightPixels
        val headerHeight = ViewUtils.dp(102)
        // For example, with heightPixels = 2000 and ViewUtils.dp(102) returning 306, the maximum
        // height is 1694.
        val maxHeight = screenHeight - headerHeight
        binding.root.setMaxHeight(maxHeight)
    }
}
