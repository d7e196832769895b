/*
 * Runs a cart screen: it feeds a Moxy view with cart lines, promo events, additional groups and
 * recommended products, and turns user actions into cart use case calls. On first attach it reads
 * the cart once through repository.getCart(), subscribes to repository.observeCart() for later
 * changes, and reports the cart as opened. The shared fields promoEvents, cartItems, visibleItems
 * and catalogItems are rebuilt from cart responses, and later actions read them. Checkout runs as
 * a chain: checkCartAmount, checkRemainingAmount, checkPromoItems, checkEmptyGroups, selectGifts,
 * loadCart, openCheckout. A failed check stops the chain with a message or a confirmation dialog.
 */
package ru.obterel.android.presenter

import analytics.AnalyticsUtility
import cart.AddCartItemUseCase
import cart.AddPromoCodeUseCase
import cart.DeleteCartUseCase
import cart.GetLastObtainedCartUseCase
import cart.ObtainCartUseCase
import cart.RemoveCartItemUseCase
import cart.SelectGiftsUseCase
import entity.CatalogModifier
import util.PriceFormatter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import mappers.CartMapper
import mappers.PromoEventMapper
import models.Cart
import models.CartGroup
import models.CartItem
import models.CartLine
import entity.ProductGroup
import models.SelectedGift
import moxy.InjectViewState
import javax.inject.Inject
import cart.ActivatePromoEventsUseCase
import cart.DeletePromoEventsUseCase
import repositories.CartRepository
import ru.obterel.android.R
import ru.obterel.android.view.component.PromoEventCard
import ru.obterel.android.view.fragment.CartDeliveryFragment
import catalog.AdditionalSalesUseCase
import model.CatalogItemModel
import promo.PromoEventModel
import promo.PromoStatus
import usecase.UseCaseCallback
import views.CartDeliveryView

@InjectViewState
class CartDeliveryPresenter @Inject constructor(
    private val repository: CartRepository,
    private val selectGiftsUseCase: SelectGiftsUseCase,
    private val mapper: PromoEventMapper,
    private val additionalSalesUseCase: AdditionalSalesUseCase,
    private val analyticsUtility: AnalyticsUtility,
    private val addCartItemUseCase: AddCartItemUseCase,
    private val addPromoCodeUseCase: AddPromoCodeUseCase,
    private val obtainCartUseCase: ObtainCartUseCase,
    private val deleteCartUseCase: DeleteCartUseCase,
    private val removeCartItemUseCase: RemoveCartItemUseCase,
    private val catalogItemModelMapper: CartMapper,
    private val deletePromoEventsUseCase: DeletePromoEventsUseCase,
    private val activatePromoEventsUseCase: ActivatePromoEventsUseCase,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase
) :
    BasePresenter<CartDeliveryView>() {

    private var rawItems: List<Any> = emptyList()
    /**
     * Latest mapping of the cart's promo lines. applyPromoEvents, activatePromo and
     * deletePromoEvent replace the whole list, and the checks and replacePromo read it.
     */
    private var promoEvents: List<PromoEventModel> = emptyList()
    /**
     * Cart items with a positive count that are not hidden, rebuilt by showCartItems. selectGifts
     * uses its emptiness to decide whether to skip selectGiftsUseCase.
     */
    private val visibleItems: MutableList<Any> = mutableListOf()

    /**
     * Recommended products from additionalSalesUseCase. updateCatalogItems does nothing while this
     * list is empty.
     */
    private val catalogItems: MutableList<CatalogItemModel> = mutableListOf()

    /**
     * True while applyPromoCode waits for its request. Cart emissions in that window skip
     * applyPromoEvents, so the result for the entered code is not overwritten by a plain list
     * refresh with an empty code.
     */
    private var promoInProgress = false

    /**
     * Null until a cart arrives from loadCartAndRefresh or observeCart. updateItemModifiers
     * returns when it is still null.
     */
    private var cartItems: List<CartItem>? = null

    /**
     * Returns silently when no promo has the given code. A dialog opens only for a promo whose
     * details type equals the gift type.
     */
    private fun showGiftPromo(promoEvents: List<PromoEventModel>, selectedPromoEvent: String) {
        val promoEvent = promoEvents.firstOrNull { promo ->
            promo.code == selectedPromoEvent
        } ?: return
        if (promoEvent.details?.type == PromoEventCard.PromoType.GIFT.type) {
            viewState.showDialogPromoEvent(promoEvent)
        }
    }

    private fun checkEmptyGroups(cart: Cart, selectedGifts: List<SelectedGift>?) {
        // A group counts as empty when none of its items has a positive count. Because all() is
        // true on an empty list, a group with no items is also empty. When cart.groups is null,
        // emptyGroups is null and the flow goes on to selectGifts.
        val emptyGroups = cart.groups?.filter { group ->
            group.items.all { item -> item.count <= 0 }
        }
        if (emptyGroups?.isNotEmpty() == true) {
            viewState.showAdditionalProductConfirmation(emptyGroups)
        } else {
            selectGifts(selectedGifts)
        }
    }

    private fun checkRemainingAmount(cart: Cart) {
        // For example, minSum 500 and total 420 give 80, so the error shows the formatted 80. A
        // total of 500 or more gives 0 or less, and the chain continues.
        val amount = cart.minSum - cart.total
        if (amount > 0) {
            viewState.showAmountError(R.string.cart_screen_less_amount, PriceFormatter.format(amount))
        } else {
            checkPromoItems(cart)
        }
    }

    private fun checkPromoItems(cart: Cart) {
        // Promos without a limit are skipped. For each active promo with a limit, the bonus counts
        // must add up to exactly maxCount.
        val activePromoEvents = promoEvents.filter { promo -> promo.status == PromoStatus.Active }
        activePromoEvents.forEach { promo ->
            promo.limit?.let { promoEventLimit ->
                // Count how many items are selected
                val selectedCount = promoEventLimit.items.let { bonuses ->
                    var count = 0
                    bonuses.forEach { bonus -> count += bonus.count }
                    count
                }
                // Example: maxCount 3 with bonuses of count 1 and 1 gives 2, so the message is
                // shown. The return leaves checkPromoItems itself, because forEach is inline, so
                // checkEmptyGroups is never reached.
                if (selectedCount != promoEventLimit.maxCount) {
                    viewState.showMessage(R.string.cart_screen_incorrect_promo_items)
                    return
                }
            }
        }
        // Null gifts make selectGifts end in loadCart without calling selectGiftsUseCase.
        checkEmptyGroups(cart, null)
    }

    /**
     * True only when both lists have the same size and equal elements at each index, so [x, y]
     * against [y, x] is false. Two null lists also give false, because the elvis turns the null
     * result of withIndex into false.
     */
    private fun sameElements(a: List<Any?>?, b: List<Any?>?): Boolean {
        return a?.size == b?.size && a?.withIndex()?.all { b?.get(it.index) == it.value } ?: false
    }

    /**
     * Each active line's bonus items are expanded by their count: a bonus with count 2 adds two
     * mapped items. A count of 0 gives the empty range 1..0 and adds nothing.
     */
    private fun mapActivePromoLines(lines: List<CartLine>) =
        ArrayList<PromoEventModel.Item>().also { items ->
            lines.filter { it.status == CartLine.Status.ACTIVE }.forEach {
                it.bonus?.items?.forEach { bonus ->
                    for (i in 1..bonus.count) {
                        items.add(mapper.mapPromoItem(bonus))
                    }
                }
            }
        }

    private fun loadProductGroups(cartItems: List<CartItem>) {
        // The request has no parameters. Items from every returned group are flattened into
        // catalogItems in response order.
        additionalSalesUseCase.execute(object : UseCaseCallback<List<ProductGroup>> {
            override fun onSuccess(response: List<ProductGroup>) {
                // Loaded products replace catalogItems and are then synced with the given cart
                // items. On error nothing is shown or changed.
                catalogItems.clear()
                response.forEach { group ->
                    val items = group.items.map {
                        catalogItemModelMapper.toCatalogItemModel(it, null)
                    }
                    catalogItems.addAll(items)
                }
                viewState.showRecommendedProducts(catalogItems)
                updateCatalogItems(cartItems)
            }

            override fun onError(e: Throwable) {
            }
        }, null)
    }

    /**
     * Params(true) is passed to the cart request. On success the returned cart is not used, and
     * the view only switches to checkout.
     */
    private fun loadCart() {
        viewState.showLoading(true)
        obtainCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                viewState.showLoading(false)
                viewState.openCheckout()
            }

            override fun onError(e: Throwable) {
                viewState.showLoading(false)
                viewState.showError(e)
            }
        }, ObtainCartUseCase.Params(true))
    }

    private fun showCartItems(cart: Cart, itemId: Int?) {
        val cartItems = cart.items
        // An empty cart shows the empty state and returns before visibleItems and the promo items are
        // rebuilt.
        if (cartItems.isEmpty()) {
            viewState.showCartItems(emptyList(), null)
            viewState.showEmptyCart(true)
            return
        }
        // Cart lines come first and active promo bonus items follow them in the list sent to the
        // view. Every caller in this class passes a null itemId.
        visibleItems.clear()
        cartItems.forEach { cartItem ->
            if (cartItem.count > 0 && !cartItem.isHidden) {
                visibleItems.add(cartItem)
            }
        }
        val itemsAndPromo: MutableList<Any> = mutableListOf()
        val activePromoLines = mapActivePromoLines(cart.promoLines)
        itemsAndPromo.addAll(visibleItems)
        itemsAndPromo.addAll(activePromoLines)

        viewState.showCartItems(itemsAndPromo, itemId)
    }

    /**
     * Tracks the item as it appears in the response cart, with its count taken from that cart.
     * Nothing is tracked when the id is absent from the response.
     */
    private fun trackCartItem(cart: Cart, cartItemId: Int, quantity: Double) {
        val cartItem = cart.items.firstOrNull { it.id == cartItemId } ?: return
        analyticsUtility.trackCartItemAdded(
            id = cartItemId,
            name = cartItem.name.orEmpty(),
            price = cartItem.price,
            quantity = cartItem.count,
            referrer = CartDeliveryFragment::class.java.canonicalName.orEmpty()
        )
    }

    /**
     * Name and price come from the catalog model. The quantity is the count of the cart line with
     * the same id in the response, and without such a line nothing is tracked.
     */
    private fun trackCatalogItem(cart: Cart, catalogItem: CatalogItemModel) {
        val cartItem = cart.items.firstOrNull { it.id == catalogItem.id } ?: return
        analyticsUtility.trackCatalogItemAdded(
            id = catalogItem.id,
            name = catalogItem.name,
            price = catalogItem.price,
            quantity = cartItem.count,
            referrer = CartDeliveryFragment::class.java.canonicalName.orEmpty()
        )

    }

    private fun trackProduct(price: Double, id: Int, name: String) {
        analyticsUtility.trackItemRemoved(
            price = price,
            id = id,
            name = name,
            referrer = CartDeliveryFragment::class.java.canonicalName.orEmpty()
        )
    }

    /**
     * A null product is ignored.
     */
    private fun trackCartProduct(product: CartItem?) {
        product ?: return
        analyticsUtility.trackItemRemoved(
            price = product.price,
            id = product.id,
            name = product.name.orEmpty(),
            referrer = CartDeliveryFragment::class.java.canonicalName.orEmpty()
        )
    }

    private fun trackCartCleared() {
        analyticsUtility.trackCartCleared()
    }

    private fun trackCartOpened() {
        // Uses the last obtained cart to report the item count and total. Errors are ignored.
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                analyticsUtility.trackCartOpened(response.items.size, response.total)
            }

            override fun onError(e: Throwable) {
            }
        }, null)
    }

    private fun subscribeToCart() {
        // Each emission redraws the list, the summary and the groups, and syncs the recommended
        // products. The subscription is added to compositeDisposable in onSubscribe. Errors and
        // completion are ignored.
        repository.observeCart(object : Observer<Cart> {
            override fun onNext(response: Cart) {
                showCartItems(response, null)
                viewState.showCart(response)
                showCartGroups(response.groups)
                // cartItems is replaced only when its contents differ by position from the new
                // items.
                if (!sameElements(response.items, cartItems)) {
                    cartItems = response.items
                }
                if (!promoInProgress) {
                    applyPromoEvents(response.promoLines, "")
                }
                updateCatalogItems(response.items)
            }

            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

        })
    }

    private fun showCartGroups(groups: List<CartGroup>?) {
        viewState.showAdditionalGroups(groups.orEmpty())
    }

    private fun applyPromoEvents(lines: List<CartLine>, selectedPromoEvent: String) {
        // currentPromo must be read from the old list before the next line replaces promoEvents.
        // With an empty code, the first branch cannot be taken.
        val currentPromo = promoEvents.firstOrNull { promo ->
            !promo.isCombinable && promo.code != selectedPromoEvent && promo.status == PromoStatus.Active
        }

        promoEvents = mapper.mapPromoEvents(lines)
        val appliedPromo = promoEvents.firstOrNull { promo -> promo.code == selectedPromoEvent }

        // Example: the old list holds an active non-combinable "A", the user enters "B", and the
        // new list holds a non-combinable "B", so the view asks to confirm replacing A with B. If
        // B is combinable or missing from the new list, the last branch runs.
        if (currentPromo != null && selectedPromoEvent.isNotEmpty() && appliedPromo != null && !appliedPromo.isCombinable) {
            viewState.showPromoConfirmation(selectedPromoEvent, currentPromo.code)
        } else if (selectedPromoEvent.isEmpty()) {
            viewState.showPromoEvents(promoEvents)
        } else {
            showGiftPromo(promoEvents, selectedPromoEvent)
            viewState.showPromoEvents(promoEvents)
            viewState.clearPromoCodeInput()
            viewState.showPromoApplyResult(true)
        }
    }

    /**
     * Modified items have their modifiers reset to an empty list. Every item then receives the
     * current cart lines and is redrawn by id.
     */
    private fun updateCatalogItems(cartItems: List<CartItem>) {
        if (catalogItems.isEmpty()) return
        for (catalogItem in catalogItems) {
            if (catalogItem.isModified) {
                catalogItem.replaceModifiers(emptyList())
            }
            catalogItem.cartItems = cartItems
            viewState.updateRecommendedProduct(catalogItem.id)
        }
    }

    private fun loadCartAndRefresh() {
        // The subscription is disposed right after subscribe, so the lambda only runs for a cart
        // emitted synchronously during subscribe. Unlike the observeCart path, this path also
        // loads the recommended products.
        repository.getCart().subscribe { cart ->
            showCartItems(cart, null)
            viewState.showCart(cart)
            applyPromoEvents(cart.promoLines, "")
            showCartGroups(cart.groups)
            cartItems = cart.items
            loadProductGroups(cart.items)
        }.dispose()
    }

    /**
     * Both codes must exist in promoEvents, or nothing happens. The delete and activate requests
     * start back to back without waiting for each other, and whichever success runs last sets
     * promoEvents.
     */
    fun replacePromo(promoCode: String, removePromo: String) {
        val promoEvent = promoEvents.firstOrNull { promo ->
            promo.code == promoCode
        } ?: return
        val oldPromoEvent = promoEvents.firstOrNull { promo ->
            promo.code == removePromo
        } ?: return
        deletePromoEvent(oldPromoEvent.id)
        activatePromo(promoEvent)
    }

    fun activatePromo(promoEvent: PromoEventModel) {
        viewState.showLoading(true)
        activatePromoEventsUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                promoEvents = mapper.mapPromoEvents(response.promoLines)
                viewState.showPromoEvents(promoEvents)
                viewState.showLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.showLoading(false)
                viewState.showPromoApplyError()
            }
        }, promoEvent.id)
    }

    /**
     * The product is redrawn before the request and again on error. On success the only action is
     * tracking.
     */
    fun addItemToCart(item: CatalogItemModel) {
        val cartItem = catalogItemModelMapper.toCartItem(item)
        viewState.updateRecommendedProduct(item.id)
        addCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                trackCatalogItem(response, item)
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
                viewState.updateRecommendedProduct(item.id)
            }
        }, cartItem)
    }

    fun updateItemModifiers(itemId: Int, mods: List<CatalogModifier>, countStep: Double? = null) {
        // Matches on id and on the set of modifier ids, so order and duplicates do not matter:
        // modifiers [1, 2] match mods [2, 1]. No match means no request.
        val cartItem = cartItems?.firstOrNull { cartItem ->
            cartItem.id == itemId && cartItem.modifiers.map { it.id }
                .toSet() == mods.map { it.id }.toSet()
        } ?: return
        addCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                showCartItems(response, null)
                trackCartItem(response, itemId, cartItem.count.toDouble())
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, catalogItemModelMapper.toRequest(cartItem))
    }

    /**
     * With isApply true, the current list is shown for the given code. Otherwise the promo named
     * by removingPromo is swapped for the given one.
     */
    fun onPromoChanged(isApply: Boolean, promo: String, removingPromo: String) {
        if (isApply)
            showPromoEvents(promo)
        else
            replacePromo(promo, removingPromo)
    }

    fun applyPromoCode(promoCode: String) {
        // An empty code is ignored. The flag is cleared in both callbacks, so a failed request
        // does not block later cart emissions.
        if (promoCode.isEmpty()) return
        promoInProgress = true
        addPromoCodeUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                applyPromoEvents(response.promoLines, promoCode)
                promoInProgress = false
            }

            override fun onError(e: Throwable) {
                viewState.showPromoApplyResult(false)
                viewState.showPromoApplyError()
                promoInProgress = false
            }
        }, promoCode)
    }

    fun selectGifts(gifts: List<SelectedGift>?) {
        // Null or empty gifts with no visibleItems go straight to loadCart. Null gifts go to loadCart
        // too. An empty non-null list with visibleItems present is still sent to selectGiftsUseCase.
        if ((gifts.isNullOrEmpty() && visibleItems.isEmpty())) {
            loadCart()
        } else {
            gifts?.let { selected ->
                viewState.showLoading(true)
                selectGiftsUseCase.execute(object : UseCaseCallback<Cart> {
                    override fun onSuccess(response: Cart) {
                        loadCart()
                    }

                    override fun onError(e: Throwable) {
                        viewState.showLoading(false)
                        viewState.showError(e)
                    }
                }, selected)
            } ?: loadCart()
        }
    }

    fun showPromoEvents(promoCode: String) {
        viewState.showPromoEvents(promoEvents)
        viewState.clearPromoCodeInput()
        showGiftPromo(promoEvents, promoCode)
        viewState.showPromoApplyResult(true)
    }

    fun clearCart() {
        viewState.showLoading(true)
        // DeleteCartUseCase.Params(true, false) is passed to the delete request. Success only
        // hides loading and reports the clearing.
        deleteCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                viewState.showLoading(false)
                trackCartCleared()
            }

            override fun onError(e: Throwable) {
                viewState.showLoading(false)
                viewState.showError(e)
            }
        }, DeleteCartUseCase.Params(true, false))
    }

    fun hasPositiveItems(items: List<CartGroup>?): Boolean {
        // Returns true at the first item with a positive count in any group. Null or empty input
        // gives false.
        items?.forEach { group ->
            group.items.forEach { item ->
                if (item.count > 0) {
                    return true
                }
            }
        }
        return false
    }

    fun showCartIfNotEmpty() {
        // The view is told only when at least one cart line is known.
        if (cartItems.isNullOrEmpty().not()) viewState.onCartNotEmpty()
    }

    fun checkCartAmount() {
        // Entry point of the checkout chain. It uses the same synchronous subscribe-and-dispose
        // read as loadCartAndRefresh.
        repository.getCart().subscribe { cart ->
            checkRemainingAmount(cart)
        }.dispose()
    }

    fun removeItemWithModifiers(itemId: Int, mods: List<CatalogModifier>) {
        // Uses the same id and modifier-set matching as updateItemModifiers. Request errors are
        // ignored.
        val cartItem = cartItems!!.firstOrNull { cartItem ->
            cartItem.id == itemId && cartItem.modifiers.map { it.id }.toSet() == mods.map { it.id }.toSet()
        } ?: return
        removeCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                trackCartProduct(cartItem)
            }

            override fun onError(e: Throwable) {
            }
        }, catalogItemModelMapper.toRequest(cartItem))
    }

    fun resetItemQuantity(item: CartItem) {
        // Unlike removeItemWithModifiers, the item's current count is passed to toRequest as a
        // second argument. Errors are ignored.
        removeCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                trackCartProduct(item)
            }

            override fun onError(e: Throwable) {
            }
        }, catalogItemModelMapper.toRequest(
            item,
                item.count
        ))
    }

    fun deletePromoEvent(promoId: Int) {
        viewState.showLoading(true)
        // On success the list is rebuilt from the returned cart's promo lines.
        deletePromoEventsUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                promoEvents = mapper.mapPromoEvents(response.promoLines)
                viewState.showPromoEvents(promoEvents)
                viewState.showLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.showLoading(false)
                viewState.showPromoApplyError()
            }
        }, promoId)
    }

    /**
     * Mirrors addItemToCart: the product is redrawn before the request and again on error, and
     * success only tracks the removal.
     */
    fun removeCatalogItem(item: CatalogItemModel) {
        val cartItem = catalogItemModelMapper.toCartItem(item)
        viewState.updateRecommendedProduct(item.id)
        removeCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(response: Cart) {
                trackProduct(item.price, item.id, item.name)
            }

            override fun onError(e: Throwable) {
                viewState.updateRecommendedProduct(item.id)
            }
        }, cartItem)
    }

    fun refreshCart() {
        loadCartAndRefresh()
    }

    /**
     * The one-off load, which includes recommended products, runs before the live subscription
     * starts, and analytics runs last.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadCartAndRefresh()
        subscribeToCart()
        trackCartOpened()
    }

    fun onPromoEventSelected(promoId: Int) {
        // An unknown id does nothing.
        promoEvents.firstOrNull { it.id == promoId }?.let(::activatePromo)
    }

    fun onPromoEventDialogClosed() {}

    fun onToolbarActionClick() = viewState.showClearCartDialog()
}
