package ru.obterel.android.view.dialog

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import base.BaseMvpDialog
import base.viewBinding
import cartmodel.CartInfoModel
import di.CartItemComponent
import entity.CatalogModifier
import errors.ApiError
import extensions.setVisible
import model.CatalogItemModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.FragmentNavigator
import navigation.FragmentScreen
import navigation.NavigatorHolder
import navigation.Router
import navigation.RouterHost
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogCartItemBinding
import ru.obterel.android.presenter.CartItemPresenter
import ru.obterel.android.view.fragment.SelectorOfComboMenuItemsFragment
import util.PriceFormatter
import views.CartItemView
import javax.inject.Inject

/**
 * The product card: the dish with its price, modifier groups and kitchen comments, and the buttons
 * that put it into the cart or take it out. A single-choice group's title opens the combo chooser
 * over the card.
 */
class CartItemDialog : BaseMvpDialog(), CartItemView, RouterHost {

    @Inject
    @InjectPresenter
    lateinit var presenter: CartItemPresenter

    private val binding by viewBinding(DialogCartItemBinding::bind)

    private val comboHolder = NavigatorHolder()

    /** The combo chooser's router: it shows the chooser over the card and brings its choice back. */
    override val childRouter = Router(comboHolder)

    private var item: CatalogItemModel? = null

    @ProvidePresenter
    fun providePresenter(): CartItemPresenter = presenter.apply {
        setCartInfo(requireArguments().getParcelable(ARG_CART_INFO), requireArguments().getString(ARG_SOURCE))
    }

    override fun getLayoutId(): Int = R.layout.dialog_cart_item

    override fun onCreate(savedInstanceState: Bundle?) {
        getComponent(CartItemComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.addButton.setOnClickListener {
            item?.let { presenter.addItemToCart(it, selectedModifiers(it)) }
        }
        binding.removeButton.setOnClickListener {
            item?.let { presenter.removeItemFromCart(it, selectedModifiers(it)) }
        }
        binding.loadErrorView.setOnClickListener { presenter.reload() }
        comboHolder.setNavigator(FragmentNavigator(requireActivity(), childFragmentManager, R.id.comboContainer))
        childFragmentManager.addOnBackStackChangedListener {
            binding.comboContainer.setVisible(childFragmentManager.backStackEntryCount > 0)
        }
    }

    override fun onDestroyView() {
        comboHolder.removeNavigator()
        super.onDestroyView()
    }

    /** The chosen modifiers with their counts, as the cart takes them. */
    private fun selectedModifiers(item: CatalogItemModel): List<CatalogModifier> =
        item.modifierGroups.flatMap { group ->
            group.modifiers.filter { it.quantity > 0 }.map {
                CatalogModifier(it.id, it.name, it.price.toInt(), it.maxCount, group.id, it.quantity)
            }
        }

    override fun setLoading(isLoading: Boolean) {
        binding.progressBar.setVisible(isLoading)
    }

    override fun showLoadError(isVisible: Boolean) {
        binding.loadErrorView.setVisible(isVisible)
        binding.scrollView.setVisible(!isVisible)
    }

    override fun showLoadErrorMessage() {
        Toast.makeText(requireContext(), R.string.cart_item_load_error, Toast.LENGTH_SHORT).show()
    }

    override fun showItem(item: CatalogItemModel) {
        this.item = item
        binding.nameTextView.text = item.name
        binding.descriptionTextView.text = item.description
        showModifierGroups(item)
        updateItem(item)
    }

    override fun updateItem(item: CatalogItemModel) {
        this.item = item
        binding.priceTextView.text = PriceFormatter.format(item.totalPrice)
        binding.cartCountTextView.text = getString(R.string.cart_item_count, item.cartCount)
        binding.errorTextView.setVisible(false)
    }

    override fun refreshItem(item: CatalogItemModel) {
        this.item = item
        showModifierGroups(item)
    }

    override fun updateModifierGroup(group: CatalogItemModel.ModifierGroup) {
        item?.let { showModifierGroups(it) }
    }

    private fun showModifierGroups(item: CatalogItemModel) {
        val container = binding.modifierGroupsContainer
        container.removeAllViews()
        for (group in item.modifierGroups) {
            container.addView(TextView(requireContext()).apply {
                text = group.title
                tag = groupTag(group.id)
                textSize = 16f
                setPadding(0, 24, 0, 8)
                if (!group.isCounted) setOnClickListener { presenter.showModifierGroup(group) }
            })
            for (modifier in group.modifiers) {
                container.addView(CheckBox(requireContext()).apply {
                    text = if (modifier.price > 0) "${modifier.name} +${PriceFormatter.format(modifier.price)}" else modifier.name
                    isChecked = modifier.quantity > 0
                    setOnClickListener {
                        if (group.isCounted) {
                            presenter.setModifierValue(modifier.id, group.id, true)
                        } else {
                            presenter.selectModifier(modifier.id, group.id)
                        }
                    }
                })
            }
        }
    }

    override fun showSelectableOptions(options: List<CatalogItemModel.SelectableOption>) {
        val container = binding.optionsContainer
        container.removeAllViews()
        val selected = presenter.getSelectedCommentIds()
        for (option in options) {
            container.addView(CheckBox(requireContext()).apply {
                text = option.name
                isChecked = option.id in selected
                setOnClickListener { presenter.toggleKitchenComment(option.id) }
            })
        }
    }

    override fun showModifierDescription(modifier: CatalogItemModel.CartItemModifier, description: String) {
        binding.descriptionTextView.text = description
    }

    override fun showItemDetails(details: CatalogItemModel.CartItemDetails) {
        binding.descriptionTextView.text = details.text
    }

    override fun scrollToModifierGroup(groupId: Int) {
        binding.modifierGroupsContainer.findViewWithTag<View>(groupTag(groupId))?.let {
            binding.scrollView.smoothScrollTo(0, binding.modifierGroupsContainer.top + it.top)
        }
        highlightModifierGroup(groupId)
    }

    override fun highlightModifierGroup(groupId: Int) {
        binding.modifierGroupsContainer.findViewWithTag<TextView>(groupTag(groupId))
            ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.cart_item_error))
    }

    override fun showModifierGroupError(messageRes: Int, groupTitle: String) {
        showErrorText(getString(messageRes, groupTitle))
    }

    override fun showModifierGroupError(message: String) {
        showErrorText(message)
    }

    override fun showError(e: Throwable) {
        showErrorText((e as? ApiError)?.detail ?: e.message.orEmpty())
    }

    private fun showErrorText(text: String) {
        binding.errorTextView.text = text
        binding.errorTextView.setVisible(true)
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

    override fun showModifierGroup(modifiers: List<CatalogItemModel.ComboModifierModel>, groupTitle: String) {
        childRouter.setResultListener(COMBO_RESULT) { result ->
            val modifier = result as CatalogItemModel.ComboModifierModel
            presenter.selectModifier(modifier.id, modifier.groupId)
        }
        childRouter.navigateTo(FragmentScreen("combo") {
            SelectorOfComboMenuItemsFragment.newInstance(modifiers, groupTitle)
        })
    }

    private fun groupTag(groupId: Int) = "modifier_group_$groupId"

    companion object {
        private const val ARG_CART_INFO = "cart_info"
        private const val ARG_SOURCE = "source"

        /** The key the combo chooser answers under. */
        private const val COMBO_RESULT = "selected_combo_modifier"

        fun createArguments(dialogInfo: CartInfoModel, source: String? = null): Bundle =
            bundleOf(ARG_CART_INFO to dialogInfo, ARG_SOURCE to source)
    }
}
