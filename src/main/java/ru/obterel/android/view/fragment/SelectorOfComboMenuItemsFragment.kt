/*
 * Shows combo modifier options as a horizontally paged list and returns the one the user picks to
 * the parent router. newInstance packs the models and a group title into the fragment arguments.
 * providePresenter reads them back and passes them to the injected presenter. showItems is the
 * view callback that fills the adapter, sets the toolbar title and scrolls to the selected entry.
 * Adapter taps go to presenter.selectModifier. onModifierSelected sends the choice under a fixed
 * key and closes the screen.
 */
package ru.obterel.android.view.fragment

import views.SelectorView
import navigation.NavigatorHolder
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import decoration.ColorDividerItemDecoration
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import model.CatalogItemModel
import adapter.ComboAdapter
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.SelectorOfComboMenuItemsPresenter
import ru.obterel.android.databinding.FragmentSelectComboMenuItemsBinding
import di.AppComponent
import theme.ColorPalette

class SelectorOfComboMenuItemsFragment : BaseScreenFragment(), SelectorView {

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    @Inject
    lateinit var palette: ColorPalette

    @Inject
    lateinit var appCache: AppCache

    @Inject
    @InjectPresenter
    lateinit var presenter: SelectorOfComboMenuItemsPresenter

    private lateinit var component: AppComponent

    private val binding by viewBinding(FragmentSelectComboMenuItemsBinding::bind)

    /**
     * The adapter is built lazily on first access in onViewCreated, which comes after injection,
     * because it reads the screen width from appCache and captures presenter. It starts empty
     * until showItems assigns models.
     */
    private val comboAdapter by lazy {
        ComboAdapter(
                models = emptyList(),
                width = appCache.getScreenWidth(),
                onModifierSelected = {
                    presenter.selectModifier(it)
                }
        )
    }

    override fun getLayoutRes(): Int = R.layout.fragment_select_combo_menu_items

    override fun showItems(models: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) {

        // With three models where only the second is selected, index is 1, so the list opens on
        // that page.
        val currentItem = models.firstOrNull(CatalogItemModel.ComboModifierModel::isSelected)

        val index = models.indexOf(currentItem)

        binding.toolbar.text = groupTitle

        comboAdapter.models = models

        binding.comboItemsRecyclerView.scrollToPosition(index)
    }

    override fun applyWindowInsets() {
        super.applyWindowInsets()

        // The list and the toolbar each take padding from a different window inset type, chosen by
        // the single true flag in each call.
        binding.comboItemsRecyclerView.applyInsetter {
            type(false, true, false, false, false, false, false, false) {
                padding(false)
            }
        }

        binding.toolbar.applyInsetter {
            type(false, false, true, false, false, false, false, false) {
                padding(false)
            }
        }
    }

    override fun onModifierSelected(modifier: CatalogItemModel.ComboModifierModel) {
        // The result goes out before exit so the parent receives it under EXTRA_MODIFIER while
        // this screen is still on the stack.
        parentRouter.sendResult(EXTRA_MODIFIER, modifier)
        parentRouter.exit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so every @Inject field, including presenter, is set
        // before any code in the base onCreate runs.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setOnClickListener(::onCloseClicked)

        binding.comboItemsRecyclerView.adapter = comboAdapter
        binding.comboItemsRecyclerView.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
        // The horizontal layout plus PagerSnapHelper makes the list settle on one item per swipe.
        PagerSnapHelper().attachToRecyclerView(binding.comboItemsRecyclerView)

        binding.comboItemsRecyclerView.addItemDecoration(ColorDividerItemDecoration(palette.getColor(2131034423)))

    }

    private fun onCloseClicked(view: View) {
        parentRouter.exit()
    }

    private fun injectDependencies() {
        component = component(AppComponent::class.java)

        component.inject(this)
    }

    @ProvidePresenter
    fun providePresenter(): SelectorOfComboMenuItemsPresenter {
        // The !! throws if the arguments lack the models array; newInstance always stores one.
        // Each element is cast back to ComboModifierModel.
        val models = requireArguments().getParcelableArray(ARGUMENT_MODELS)!!.map { it as CatalogItemModel.ComboModifierModel }.toList()
        val groupTitle = requireArguments().getString(ARGUMENT_GROUP_TITLE)
        // If the title is missing, setModels is skipped and the presenter is returned without
        // models.
        if (groupTitle != null) {
            presenter.setModels(models, groupTitle)
        }
        return presenter
    }

    companion object {

        /**
         * The parent must listen for the result under this same string to receive the chosen
         * modifier.
         */
        private const val EXTRA_MODIFIER = "selected_combo_modifier"

        private const val ARGUMENT_MODELS = "arg_models"
        private const val ARGUMENT_GROUP_TITLE = "arg_group_title"

        fun newInstance(models: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) =
                SelectorOfComboMenuItemsFragment().apply {
                    arguments = Bundle().apply {
                        // The models are stored as Parcelable array elements and rebuilt by
                        // providePresenter.
                        putParcelableArray(ARGUMENT_MODELS, models.toTypedArray())
                        putString(ARGUMENT_GROUP_TITLE, groupTitle)
                    }
                }
    }
}
