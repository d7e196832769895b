/*
 * Runs the search screen. On first attach it loads the cart, the search history and recommended
 * products. A non-empty query runs a search, maps the results to catalog models and tags each
 * model with the current cart items. Adding or removing an item refreshes it before the request
 * and again in every callback; on success it stores the returned cart, copies its items onto the
 * model and logs an analytics event. The cart, the last results and the recent searches persist
 * between calls until reset clears them.
 */
package ru.obterel.android.presenter

import cart.AddCartItemUseCase
import cart.CartSubject
import cart.GetLastObtainedCartUseCase
import cart.RemoveCartItemUseCase
import views.SearchView
import catalog.AdditionalSalesUseCase
import catalog.GetCategoryByIdUseCase
import catalog.SearchUseCase
import user.GetSearchHistoryUseCase
import user.RemoveUserSearchHistoryUseCase
import models.Cart
import entity.CatalogItem
import entity.ProductGroup
import response.SearchHistory
import model.CatalogItemModel
import moxy.InjectViewState
import mappers.CartMapper
import ru.obterel.android.view.dialog.SearchDishDialog
import analytics.AnalyticsUtility
import usecase.UseCaseCallback
import javax.inject.Inject

@InjectViewState
class SearchPresenter @Inject constructor(
        private val addCartItemUseCase: AddCartItemUseCase,
        private val search: SearchUseCase,
        private val cartSubject: CartSubject,
        private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
        private val mapper: CartMapper,
        private val removeCartItemUseCase: RemoveCartItemUseCase,
        private val getSearchHistoryUseCase: GetSearchHistoryUseCase,
        private val removeUserSearchHistoryUseCase: RemoveUserSearchHistoryUseCase,
        private val getCategoryByIdUseCase: GetCategoryByIdUseCase,
        private val getRecommendedProductsUseCase: AdditionalSalesUseCase,
        private val catalogItemModelMapper: CartMapper,
        private val analyticsUtility: AnalyticsUtility
) : BasePresenter<SearchView>() {

    /**
     * Replaced on each successful search; empty until the first one succeeds.
     */
    private var searchResults: List<CatalogItem> = emptyList()
    /**
     * Stays null until loadCart or a cart change succeeds; while it is null, search results are
     * tagged with an empty list.
     */
    private var cart: Cart? = null
    /**
     * Holds the full history, but the view only ever receives the first three entries through
     * takeFirstThree.
     */
    private val recentSearches = ArrayList<String>()

    /**
     * The check size - 1 >= 3 means size >= 4: with 5 entries this returns the first 3, and with 3
     * entries it returns the list as is, so the result never has more than three entries.
     */
    private fun takeFirstThree(list: List<String>): List<String> {
        return if ((list.size - 1) >= 3) {
            list.subList(0, 3)
        } else {
            list
        }
    }

    private fun loadCart() {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(cart: Cart) {
                this@SearchPresenter.cart = cart
                viewState.showSearchLayout()
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, null)
    }

    private fun loadRecommendedProducts() {
        getRecommendedProductsUseCase.execute(object : UseCaseCallback<List<ProductGroup>> {
            override fun onSuccess(result: List<ProductGroup>) {
                val items = ArrayList<CatalogItemModel>()
                // Flattens all groups into one list in group order; the models are mapped with
                // null, so they carry no cart items.
                for (group in result) {
                    val models = group.items.map { catalogItemModelMapper.toCatalogItemModel(it, null )}

                    items.addAll(models)
                }
                // Passes false here, while search results pass true.
                viewState.showItems(items, false)
            }

            override fun onError(e: Throwable) {
                // Errors are ignored
            }
        }, null)
    }



    private fun loadSearchHistory() {
        getSearchHistoryUseCase.execute(object : UseCaseCallback<SearchHistory> {
            override fun onSuccess(history: SearchHistory) {
                // Clearing first makes each reload replace the history instead of appending
                // duplicates.
                recentSearches.clear()
                recentSearches.addAll(history.items)
                viewState.showSearchHistory(takeFirstThree(recentSearches))
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }
        }, null)
    }


    private fun trackAddToCart(itemId: Int, quantity: Double, price: Double, name: String) {
        analyticsUtility.logAddToCart(
                itemId,
                name,
                price,
                quantity,
                SearchDishDialog::class.java.canonicalName ?: ""
        )
    }

    private fun trackRemoveFromCart(itemId: Int, price: Double, name: String) {
        analyticsUtility.logRemoveFromCart(
                price,
                itemId,
                name,
                SearchDishDialog::class.java.canonicalName ?: ""
        )
    }



    fun addToCart(item: CatalogItemModel, quantityStep: Double? = null, agreedToTaxi: Boolean? = null) {

        // Used only for the analytics event; for example, a null quantityStep with an item step of
        // 0.5 logs 0.5. The cart request sends whatever mapper builds from item.
        val quantity = quantityStep ?: item.quantityStep

        val cartItem = mapper.toCartItem(item)

        // Refreshing before the request and again in both callbacks makes the view redraw the item
        // when the request starts and when it ends.
        viewState.refreshItemById(item.id)

        addCartItemUseCase.execute(
                object : UseCaseCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        this@SearchPresenter.cart = cart

                        // Copying the new cart's items onto the model lets the refresh below show
                        // the updated cart state.
                        item.cartItems = cart.items

                        trackAddToCart(item.id, quantity, item.price, item.name)

                        viewState.refreshItemById(item.id)
                    }

                    override fun onError(e: Throwable) {
                        viewState.refreshItemById(item.id)
                        viewState.showError(e)
                    }

                }, cartItem
        )

    }

    /**
     * Clears only local state; requests already in flight still call back and can set cart or
     * recentSearches again.
     */
    fun reset() {
        searchResults = emptyList()
        cart = null
        recentSearches.clear()
    }

    /**
     * The three loads start together with no ordering between them; showSearchLayout waits only
     * for the cart load.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadCart()
        loadSearchHistory()
        loadRecommendedProducts()
    }

    fun removeFromCart(item: CatalogItemModel) {
        viewState.refreshItemById(item.id)

        val mCartItem = mapper.toCartItem(item)

        removeCartItemUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(cart: Cart) {
                this@SearchPresenter.cart = cart
                item.cartItems = cart.items
                viewState.refreshItemById(item.id)

                trackRemoveFromCart(item.id, item.price, item.name)
            }

            override fun onError(e: Throwable) {
                viewState.refreshItemById(item.id)
                // Unlike addToCart, this reports only the message text of the error.
                viewState.showMessage(e.message)
            }
        }, mCartItem)

    }

    fun removeSearchHistoryItem(itemToDelete: String) {
        removeUserSearchHistoryUseCase.execute(object : UseCaseCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                // The local list changes only when the use case returns true; false leaves it as
                // it was, with no message to the user.
                if (result) {
                    // remove drops only the first matching entry if the history has duplicates.
                    recentSearches.remove(itemToDelete)
                    viewState.showSearchHistory(takeFirstThree(recentSearches))
                }
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
            }

        }, itemToDelete)
    }

    fun search(item: String) {
        // Any pending search or recommendations request is cancelled first, so an older reply
        // cannot replace newer results.
        search.cancel()
        getRecommendedProductsUseCase.reset()

        // Only a truly empty string takes this branch, so a query of spaces is still searched;
        // clearing the query brings back history and recommendations.
        if (item.isEmpty()) {
            viewState.showLoading(false)
            loadSearchHistory()
            loadRecommendedProducts()
            return
        }

        viewState.showLoading(true)
        search.execute(object : UseCaseCallback<List<CatalogItem>> {
            override fun onSuccess(result: List<CatalogItem>) {
                searchResults = result

                // The models are mapped without cart items, and the loop below then fills them in
                // from the stored cart.
                val items = mapper.toCatalogItemModels(searchResults, null)

                items
                        .forEach {
                            // Every model gets the whole cart item list, not just the entries for
                            // that item.
                            it.cartItems = cart?.items ?: emptyList()
                        }

                viewState.showItems(items, true)
                viewState.showLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.showLoading(false)
                viewState.showError(e)
            }

        }, item, 1000)
    }

    fun showItem(id: Int) {
        viewState.showCartItemDialog(id)
    }

}
