package ru.obterel.android.presenter

import cart.AddCartItemUseCase
import cart.GetLastObtainedCartUseCase
import cart.RemoveCartItemUseCase
import views.CartItemView
import catalog.GetCatalogItemFromLocalUseCase
import catalog.GetCatalogItemFromRemoteUseCase
import models.Cart
import models.CartItem
import entity.CatalogItem
import entity.CatalogItemOption
import entity.CatalogModifier
import android.os.Handler
import android.os.Looper
import usecase.UseCaseCallback
import logging.ErrorLogger
import model.CatalogItemModel
import moxy.InjectViewState
import cartmodel.CartInfoModel
import mappers.CartMapper
import javax.inject.Inject
import ru.obterel.android.R
import analytics.AnalyticsUtility

@InjectViewState
class CartItemPresenter @Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val getCatalogItemFromLocalUseCase: GetCatalogItemFromLocalUseCase,
    private val getCatalogItemFromRemoteUseCase: GetCatalogItemFromRemoteUseCase,
    private val mapper: CartMapper,
    private val analyticsUtility: AnalyticsUtility,
    private val addCartItemUseCase: AddCartItemUseCase,
    private val removeCartItemUseCase: RemoveCartItemUseCase
) : BasePresenter<CartItemView>() {

    private var cartInfo: CartInfoModel? = null
    private var sourceScreen: String = ""
    private var catalogItem: CatalogItem? = null
    private var loadFailed = false

    private lateinit var item: CatalogItemModel
    private val selectedCommentIds: MutableList<Int> = arrayListOf()

    /**
     * Falls back to 0 when no cart info has been set.
     */
    val requestId: Int
        get() = cartInfo?.requestId ?: 0

    /**
     * Cart item action
     */
    class CartItemAction(
        val itemId: Int,
        val groupId: Int,
        val refresh: Boolean,
        val action: Action
    ) {

        enum class Action {
            ADD,
            REMOVE,
            SHOW_CARD,
            CLICK
        }
    }

    /**
     * setCartInfo should run before the first attach, otherwise requestId is 0 and showCatalogItem
     * takes the not-in-cart path.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        loadLocalCatalogItem()
    }

    /**
     * Method to load catalog item locally
     * If fails to load locally, load remotely
     */
    private fun loadLocalCatalogItem() {
        // Local loading shows no spinner; only the remote fallback turns it on.
        viewState.setLoading(false)
        getCatalogItemFromLocalUseCase.execute(
            object : UseCaseCallback<CatalogItem> {
                override fun onSuccess(model: CatalogItem) {
                    viewState.showLoadError(false)

                    catalogItem = model
                    loadFailed = false

                    applyCatalogItem(model)
                }

                override fun onError(e: Throwable) {
                    // Set until the remote fallback succeeds.
                    loadFailed = true
                    loadRemoteCatalogItem()
                }
            },
            requestId
        )
    }

    /**
     * Method to load catalog item remotely
     */
    private fun loadRemoteCatalogItem() {
        viewState.setLoading(true)
        getCatalogItemFromRemoteUseCase.execute(
            object : UseCaseCallback<CatalogItem> {
                override fun onSuccess(t: CatalogItem) {

                    catalogItem = t
                    loadFailed = false

                    // The model is stored at once, but the view update is posted to the main
                    // looper half a second later, so it runs on the main thread even if the
                    // callback does not; reading catalogItem before then already sees the new
                    // item.
                    Handler(Looper.getMainLooper()).postDelayed({
                        viewState.setLoading(false)
                        viewState.showLoadError(false)

                        applyCatalogItem(t)
                    }, 500)
                }

                override fun onError(e: Throwable) {
                    ErrorLogger.logError(e)

                    viewState.setLoading(false)
                    viewState.showLoadError(true)
                    viewState.showLoadErrorMessage()
                }
            },
            requestId
        )
    }

    /**
     * Method to apply data
     * @param catalogItem catalog item
     */
    private fun applyCatalogItem(catalogItem: CatalogItem) {
        showCatalogItem(catalogItem)
    }

    /**
     * Proxy method to check if order is allowed
     */
    fun isOrderAllowed(): Boolean {
        // With no cart info, ordering is treated as allowed.
        return this.cartInfo?.isOrderAllowed ?: true
    }

    /**
     * Proxy method to check if item is in cart
     */
    fun isItemInCart(): Boolean {
        // With no cart info, the item is treated as not in the cart.
        return this.cartInfo?.isItemInCart ?: false
    }

    fun isLoadFailed(): Boolean {
        return this.loadFailed
    }

    fun getSelectedCommentIds(): List<Int> {
        return this.selectedCommentIds
    }

    fun reload() {
        loadLocalCatalogItem()
    }

    private fun sendItemAnalytics() {
        // The delivery event is sent only for a delivery cart opened from CartDeliveryFragment,
        // matched by its canonical class name; an empty source screen never matches.
        if (cartInfo?.isDelivery == true && sourceScreen == CART_DELIVERY_SCREEN) {
            sendDeliveryItemEvent(item)
        } else {
            sendCartItemEvent(item)
        }
    }

    /**
     * Analytics event
     * @param item item
     */
    private fun sendDeliveryItemEvent(item: CatalogItemModel) {
        analyticsUtility.sendDeliveryItemEvent(
            item.id,
            item.name,
            item.price,
            item.category,
            sourceScreen
        )
    }

    /**
     * Analytics event
     * @param item item
     */
    private fun sendCartItemEvent(item: CatalogItemModel) {
        analyticsUtility.sendCartItemEvent(
            item.id,
            item.name,
            item.price,
            item.category,
            sourceScreen
        )
    }

    /**
     * Item price analytics event
     * @param itemId item ID
     * @param price item price
     * @param name item name
     */
    private fun sendItemPriceEvent(itemId: Int, price: Double, name: String) {
        analyticsUtility.sendItemPriceEvent(price, itemId, name, sourceScreen)
    }

    /**
     * Method to show catalog item
     * @param catalogItem catalog item
     */
    private fun showCatalogItem(catalogItem: CatalogItem) {
        if (this.cartInfo?.isItemInCart == true) {
            updateCurrentItem(catalogItem)
        } else {
            createItemWithCart(catalogItem)
        }
    }

    /**
     * Method to show modifier description
     * @param modifier modifier
     */
    private fun showModifierDescription(
        modifier: CatalogItemModel.CartItemModifier
    ) {
        // Uses the whole catalog item's description, empty until an item has loaded.
        val desc: String = catalogItem?.description ?: ""
        viewState.showModifierDescription(modifier, desc)
    }

    /**
     * Method to apply item data to current item
     * @param catalogItem catalog item
     */
    private fun createItemWithCart(catalogItem: CatalogItem) {
        // item is assigned only inside this callback; if the last cart cannot be obtained, the
        // load error is shown, whose tap loads the item again.
        subscribeCartAction({
            viewState.showLoadError(true)
            viewState.showLoadErrorMessage()
        }) { cart ->
            item = mapper.toCatalogItemModel(catalogItem, cart)
            item.cartCount = cart.totalCount

            cartInfo?.itemInfos?.let { item.itemInfos = it }

            // Without saved comment ids, the options already marked selected become the starting
            // selection.
            if (cartInfo?.commentIds == null) {
                for (comment in item.selectableOptions) {
                    if (comment.isSelected) {
                        selectedCommentIds.add(comment.id)
                    }
                }
            } else {
                refreshSelectedComments(catalogItem)
            }

            viewState.showItem(item)
            viewState.showSelectableOptions(item.selectableOptions)
        }
    }

    /**
     * Method to apply item data to current item
     * @param catalogItem catalog item
     */
    private fun updateCurrentItem(catalogItem: CatalogItem) {
        // No cart is passed here, so cartCount is not set until a cart is applied.
        item = mapper.toCatalogItemModel(catalogItem, null)

        cartInfo?.itemInfos?.let {
            item.itemInfos = it
        }

        refreshSelectedComments(catalogItem)

        viewState.showItem(item)
        viewState.showSelectableOptions(item.selectableOptions)
    }

    /**
     * Apply cart to item
     * @param cart current cart object
     */
    private fun applyCart(cart: Cart) {
        item.cartCount = cart.totalCount
        viewState.updateItem(item)
    }

    /**
     * Show cart item details
     * @param model model to show
     */
    fun showItemDetails(model: CatalogItemModel.CartItemDetails) {
        viewState.showItemDetails(model)
    }

    /**
     * Validate modifier groups
     */
    private fun validateModifiers(): Boolean {
        val selectedModifierId = item.selectedModifier?.id
        for (group in item.modifierGroups) {
            // Check if combo group should be checked
            val comboIds = group.comboIds
            // A combo group is checked only while the selected modifier is one of its combo ids;
            // with no selected modifier every combo group is skipped, and groups without combo ids
            // are always checked.
            if (comboIds != null
                && selectedModifierId !in comboIds
            ) {
                continue
            }

            // Check group content
            if (group.isCounted) {
                if (!isModifierGroupValid(group)) {
                    return false
                }
            } else {
                // A plain group needs at least one selected modifier; the first failing group
                // stops validation and is scrolled into view.
                if (group.modifiers.none { it.isSelected }) {
                    viewState.scrollToModifierGroup(group.id)
                    viewState.showModifierGroupError(
                        R.string.csag_modifier_group_error,
                        group.title
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Validate modifier group
     * @param modifierGroup modifier group to validate
     */
    private fun isModifierGroupValid(modifierGroup: CatalogItemModel.ModifierGroup): Boolean {
        var allowed = true

        // No need to validate if no selection required or no counter available
        if (modifierGroup.selectionLimit == 0 || !modifierGroup.hasCounter) {
            return true
        }

        // Check if enough modifiers selected
        var totalItemsCount = 0
        // Counted groups are validated by total quantity, e.g. quantities 1 and 1 against a
        // required count of 3 give 2 and fail.
        for (modifier in modifierGroup.modifiers) {

            // Get total items count
            totalItemsCount += modifier.quantity
        }

        // If not enough items selected show error
        if (totalItemsCount < modifierGroup.requiredCount) {
            allowed = false
            viewState.highlightModifierGroup(modifierGroup.id)

            // A group's own error text takes priority over the generic message.
            if (modifierGroup.errorText.isNotEmpty()) {
                viewState.showModifierGroupError(modifierGroup.errorText)
            } else {
                viewState.showModifierGroupError(
                    R.string.csag_modifier_group_error,
                    modifierGroup.title
                )
            }
        }

        return allowed
    }

    /**
     * Obtains the last cart and passes it to the action
     * @param action action to execute
     */
    private fun subscribeCartAction(onFailure: () -> Unit = {}, action: ((cart: Cart) -> Unit)?) {
        getLastObtainedCartUseCase
            .execute(object : UseCaseCallback<Cart> {
                override fun onSuccess(t: Cart) {
                    action?.invoke(t)
                }

                // The action never runs when no cart is available; onFailure tells of it.
                override fun onError(e: Throwable) = onFailure()
            }, null)
    }

    /**
     * Get selected comments again if present in cart info
     * @param catalogItem catalog item whose options are checked
     */
    private fun refreshSelectedComments(catalogItem: CatalogItem) {
        // Comment ids from cart info are kept only if the item still offers an option with that
        // id; with no options nothing stays selected.
        selectedCommentIds.clear()

        cartInfo?.commentIds?.let { commentIds ->
            commentIds.filter { commId ->
                catalogItem.options?.any {
                    it.id == commId
                } ?: false
            }.forEach {
                selectedCommentIds.add(it)
            }
        }
    }

    /**
     * Change modifier selection
     * @param modifierId item modifier ID
     * @param modifierGroupId item modifier group ID
     */
    fun selectModifier(modifierId: Int, modifierGroupId: Int, refresh: Boolean = true) {
        // Selection changes are ignored while ordering is not allowed.
        if (isOrderAllowed()) {
            // Throws if no group has this id; the id must come from the current item.
            val group = item.modifierGroups.first { it.id == modifierGroupId }
            group.selectedId = modifierId

            // Only single-choice groups show a modifier description; counted groups change
            // quantities instead.
            if (!group.isCounted) {
                val selected = group.modifiers.first { it.id == modifierId }
                showModifierDescription(selected)
            }
            if (refresh) {
                viewState.refreshItem(item)
            } else {
                viewState.updateModifierGroup(group)
            }
            viewState.updateItem(item)
        }
    }

    /**
     * Change modifier quantity in group
     * @param modifierId modifier ID
     * @param modifierGroupId modifier group ID
     * @param refresh flag to refresh list
     */
    fun setModifierValue(modifierId: Int, modifierGroupId: Int, refresh: Boolean) {
        if (isOrderAllowed()) {
            val group = item.modifierGroups.first { it.id == modifierGroupId }
            group.setValue(modifierId)
            if (refresh) {
                viewState.refreshItem(item)
            } else {
                viewState.updateModifierGroup(group)
            }
            viewState.updateItem(item)
        }
    }

    /**
     * Method to add item to cart
     * @param catalogItem catalog item
     * @param modifiers actual set of selected modifiers
     */
    fun addItemToCart(catalogItem: CatalogItemModel, modifiers: List<CatalogModifier>) {
        // Validation has already shown its own error, so nothing is sent.
        if (!validateModifiers()) {
            return
        }

        // Get request modifiers
        val cartModifiers = modifiers.map {
            CartItem.CartRequestModifier(
                it.id,
                it.name,
                it.groupId,
                false,
                it.quantity
            )
        }

        // Only ids are sent for kitchen comments; names are left empty.
        val selectedComs =
            selectedCommentIds.map { it -> CatalogItemOption(it, "") }

        // Get cart item
        val cartItem = mapper.toCartItemWithOptions(catalogItem, cartModifiers, selectedComs)
        addCartItemUseCase.execute(
            object : UseCaseCallback<Cart> {
                override fun onSuccess(cart: Cart) {
                    applyCart(cart)
                    sendItemAnalytics()
                }

                // After a failed add, the last known cart is read again so the shown count matches
                // it, then the error is shown.
                override fun onError(e: Throwable) {
                    subscribeCartAction { cart -> applyCart(cart) }
                    viewState.showError(e)
                }
            },
            cartItem
        )
    }

    /**
     * Method to remove item from cart
     * @param catalogItem catalog item
     * @param modifiers actual set of selected modifiers
     */
    fun removeItemFromCart(catalogItem: CatalogItemModel, modifiers: List<CatalogModifier>) {
        // Get request modifiers
        val cartModifiers = modifiers.map {
            CartItem.CartRequestModifier(
                it.id,
                it.name,
                it.groupId,
                false,
                it.quantity
            )
        }

        // Get cart item
        val cartItem = mapper.toCartItem(catalogItem, cartModifiers)

        removeCartItemUseCase.execute(
            object : UseCaseCallback<Cart> {
                override fun onSuccess(cart: Cart) {
                    applyCart(cart)
                    // Removal reports a price event rather than the cart item event used for
                    // additions.
                    sendItemPriceEvent(
                        item.id,
                        item.price,
                        item.name
                    )
                }

                // Same resync as for a failed add, so the count reflects the last known cart.
                override fun onError(e: Throwable) {
                    subscribeCartAction { cart -> applyCart(cart) }
                    viewState.showError(e)
                }
            },
            cartItem
        )
    }

    /**
     * Method to show modifier group
     * @param modifierGroup modifier group
     */
    fun showModifierGroup(modifierGroup: CatalogItemModel.ModifierGroup) {
        val list = modifierGroup.modifiers.map {
            mapper.toComboModifier(it)
        }
        viewState.showModifierGroup(list, modifierGroup.title)
    }

    /**
     * Method to toggle kitchen comment
     * @param kitchenCommentId selected kitchen comment ID
     */
    fun toggleKitchenComment(kitchenCommentId: Int) {
        // Toggles the comment: a second tap on the same id deselects it.
        if (selectedCommentIds.contains(kitchenCommentId)) {
            selectedCommentIds.remove(kitchenCommentId)
        } else {
            selectedCommentIds.add(kitchenCommentId)
        }
    }

    /**
     * Method to set cart info
     * @param cartInfo cart info
     * @param sourceScreen source screen
     */
    fun setCartInfo(cartInfo: CartInfoModel?, sourceScreen: String?) {
        this.cartInfo = cartInfo
        // A null source screen is stored as empty, so it never matches a screen name in analytics.
        this.sourceScreen = sourceScreen ?: ""
    }

    companion object {
        /** The cart screen's class name, as it passes itself as the card's source. */
        private const val CART_DELIVERY_SCREEN = "ru.obterel.android.view.fragment.CartDeliveryFragment"
    }
}
