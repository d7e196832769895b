/*
 * Presents a dish search dialog: the user types a query, and the injected SearchPresenter answers
 * through the SearchView callbacks, which switch visibility between the result list, the search
 * history, the titles and the empty view. Dependencies are injected before super.onCreate, so
 * presenter and appCache are assigned before the base class's onCreate runs. In onViewCreated,
 * setupViews wires both lists and attaches SearchTextWatcher, which sends every text change to
 * presenter.search. Cart and item actions from the dish list go back to the presenter, and onPause
 * resets the presenter each time the dialog pauses.
 */
package ru.obterel.android.view.dialog

import adapters.SearchDishAdapter
import adapters.SearchHistoryAdapter
import android.content.res.Resources
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseDialogFragment
import base.viewBinding
import cartmodel.CartInfoModel
import model.CatalogItemModel
import di.MainScreensComponent
import events.CartActionEvent
import extensions.hide
import extensions.show
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.SearchPresenter
import views.SearchView
import android.widget.Toast
import errors.ApiError
import messages.MessageHelper

class SearchDishDialog : BaseDialogFragment(), SearchView {
    @Inject
    lateinit var appCache: AppCache

    @Inject
    @InjectPresenter
    lateinit var presenter: SearchPresenter

    private val dialogThemeId = 22

    private val binding by viewBinding(ViewBindingFactory)

    /**
     * Events of type ADD and REMOVE change the cart, and any other type opens the item by its id;
     * the width passed is the full screen width from the system resources, not the dialog's width.
     */
    private val dishAdapter by lazy {
        SearchDishAdapter(
            { event ->
                when (event.type) {
                    CartActionEvent.Type.ADD -> {
                        presenter.addToCart(event.item)
                    }
                    CartActionEvent.Type.REMOVE -> {
                        presenter.removeFromCart(event.item)
                    }
                    else -> {
                        presenter.showItem(event.item.id)
                    }
                }
            }, Resources.getSystem().displayMetrics.widthPixels
        )
    }

    /**
     * The first callback deletes a history entry through the presenter; the second writes the
     * entry into the input, which fires SearchTextWatcher and so starts a new search for that
     * text.
     */
    private val historyAdapter by lazy {
        SearchHistoryAdapter(
            { searchText ->
                presenter.removeSearchHistoryItem(searchText)
            },
            { searchText ->
                binding.searchInput.setText(searchText)
            }
        )
    }

    /**
     * Returns the watcher it attaches, but onViewCreated ignores the returned value.
     */
    private fun setupViews(): TextWatcher {
        binding.searchRv.apply {
            adapter = dishAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
        binding.historyRv.apply {
            adapter = historyAdapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
        binding.removeText.setOnClickListener {
            // Setting empty text goes through SearchTextWatcher, so the clear button hides and
            // presenter.search receives an empty query.
            binding.searchInput.setText("")
        }

        // A search that finds nothing offers to suggest the dish.
        binding.suggestDish.setOnClickListener {
            SearchFeedbackDialog().show(childFragmentManager, "search_feedback")
        }

        val searchWatcher = SearchTextWatcher(binding, this@SearchDishDialog)
        binding.searchInput.addTextChangedListener(
            searchWatcher
        )

        return searchWatcher
    }

    private fun injectDependencies() {
        getComponent(MainScreensComponent::class.java).inject(this)
    }

    /**
     * Handles lists that do not come from a search. An empty list hides only the recommended title
     * and leaves the other views as they were. A non-empty list also shows the history list and
     * its title again.
     */
    private fun showDishes(items: List<CatalogItemModel>) {
        binding.run {
            if (items.isEmpty()) {
                dishAdapter.submitList(emptyList())
                recommendedTitle.hide()
            } else {
                dishAdapter.submitList(items)
                searchRv.show()
                recommendedTitle.show()
                empty.hide()
                historyRv.show()
                searchHistoryTitle.show()
            }
        }
    }

    /**
     * History is hidden in both branches, so results and history never appear together. The empty
     * view appears only when a search finds nothing.
     */
    private fun showSearchResults(items: List<CatalogItemModel>) {
        binding.run {
            if (items.isEmpty()) {
                dishAdapter.submitList(emptyList())
                searchRv.hide()
                historyRv.hide()
                searchHistoryTitle.hide()
                empty.show()
            } else {
                dishAdapter.submitList(items)
                searchRv.show()
                empty.hide()
                historyRv.hide()
                searchHistoryTitle.hide()
            }
        }
    }

    override fun showItems(items: List<CatalogItemModel>, isSearchItems: Boolean) {
        if (isSearchItems) showSearchResults(items) else showDishes(items)
    }

    /**
     * The item id is wrapped in a CartInfoModel with fixed flags, and this class's canonical name
     * is passed as the caller; orEmpty turns a null canonical name into an empty string.
     */
    override fun showCartItemDialog(id: Int) {
        val dialog = CartItemDialog()
        dialog.arguments = CartItemDialog.createArguments(
            CartInfoModel(id, null, true, null, false),
            SearchDishDialog::class.java.canonicalName.orEmpty()
        )
        dialog.show(
            childFragmentManager,
            ""
        )
    }

    /**
     * Loading hides every content view. Finishing only stops and hides the shimmer, so content
     * stays hidden until showItems or showSearchHistory shows it again.
     */
    override fun showLoading(value: Boolean) {
        binding.run {
            if (value) {
                shimmerLayout.searchDishShimmer.show()
                shimmerLayout.searchDishShimmer.startShimmer()
                searchRv.hide()
                empty.hide()
                historyRv.hide()
                searchHistoryTitle.hide()
                recommendedTitle.hide()
            } else {
                shimmerLayout.searchDishShimmer.hide()
                shimmerLayout.searchDishShimmer.stopShimmer()
            }
        }
    }

    /**
     * The empty view is hidden even when there is no history. The adapter receives a mutable copy
     * of the list, not the list it was given.
     */
    override fun showSearchHistory(history: List<String>) {
        binding.run {
            empty.hide()
            if (history.isNotEmpty()) {
                historyAdapter.submitList(history.toMutableList())
                historyRv.show()
                searchHistoryTitle.show()
                recommendedTitle.hide()
            } else {
                historyRv.hide()
                searchHistoryTitle.hide()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        // Injection has to come first so that presenter is assigned before the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState)
    }

    override fun getDialogTheme() = dialogThemeId

    override fun getLayoutResId(): Int? = 2131493026

    override fun showSearchLayout() {
        binding.searchLayout.show()
    }

    /**
     * The index is the first item in the current list with a matching id.
     */
    override fun refreshItemById(id: Int) {
        // The payload limits the rebind to the item's count
        val index = dishAdapter.currentList.indexOfFirst { it.id == id }
        dishAdapter.notifyItemChanged(index, "ITEM_COUNT")
    }

    override fun showError(e: Throwable) {
        // An ApiError's detail takes precedence over the message; if both are null, showMessage
        // shows an empty string.
        showMessage((e as? ApiError)?.detail ?: e.message)
    }

    override fun showMessage(message: String?) {
        MessageHelper.showText(this, message.orEmpty(), Toast.LENGTH_SHORT)
    }

    override fun onPause() {
        super.onPause()
        presenter.reset()
    }

    override fun onResume() {
        super.onResume()
        // Focus returns to the search input on every resume, not only on the first one.
        binding.searchInput.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    @ProvidePresenter
    fun providePresenter(): SearchPresenter = presenter

    companion object {
        fun newInstance() = SearchDishDialog()
    }
}
