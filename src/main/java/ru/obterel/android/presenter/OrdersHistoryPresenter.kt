/*
 * Drives the orders history screen. It loads orders page by page through GetOrdersPageUseCase into
 * one map keyed by order id, and redraws the list from that map after every change. Updates pushed
 * through OrderSubject replace the matching entry and redraw as well. The page, loading and
 * allLoaded fields gate loadNextPage, while loadFirstPage resets the map and the page. repeatOrder
 * and scrollToOrder read from the same map, so they only see orders that are already loaded.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import cart.RepeatOrderUseCase
import contract.OrdersHistoryView
import delivery.AddressChangeType
import models.CartItem
import entity.Order
import entity.OrderItemsResult
import entity.OrdersPage
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import stoplist.DeliveryPointMapper
import moxy.InjectViewState
import orders.GetOrdersPageUseCase
import orders.OrderSubject
import javax.inject.Inject

@InjectViewState
class OrdersHistoryPresenter @Inject constructor(
        private val getOrdersPageUseCase: GetOrdersPageUseCase,
        private val repeatUseCase: RepeatOrderUseCase,
        private val orderSubject: OrderSubject
) : BasePresenter<OrdersHistoryView>() {

    /**
     * Index of the last page merged in. The first page is 0, and loadNextPage asks for page + 1.
     */
    private var page: Int = 0
    /**
     * Set while a next-page request is running, so that further scroll calls don't start a second
     * one.
     */
    private var loading: Boolean = false
    private var allLoaded: Boolean = false
    /**
     * mutableMapOf keeps insertion order, so orders show in load order. An id seen again
     * overwrites its entry but keeps its first position.
     */
    private val orders: MutableMap<Int, Order> = mutableMapOf()
    /**
     * Products already in the cart. With isRemoveItems, repeatOrder drops order items whose
     * productId matches one of these.
     */
    private var cartItems: List<CartItem> = mutableListOf()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadFirstPage()
        // The subscription's disposable joins compositeDisposable. Completion and errors from the
        // subject are ignored.
        orderSubject.subscribe(object : Observer<Order> {
            override fun onComplete() {}
            override fun onSubscribe(disposable: Disposable) {
                compositeDisposable.add(disposable)
            }

            override fun onNext(updOrder: Order) {
                orders[updOrder.id] = updOrder
                showVisibleOrders()
            }

            override fun onError(e: Throwable) {}
        })
    }

    private fun showVisibleOrders() {
        // An order is listed if it is visible or active. When no order qualifies, the empty layout
        // shows instead.
        val visibleOrders = orders.values.filter { it.isVisible || it.isActive }
        if (visibleOrders.isEmpty()) {
            viewState.showEmptyLayout()
        } else {
            viewState.showOrders(visibleOrders)
        }
    }

    fun loadFirstPage() {
        getOrdersPageUseCase.execute(object : UseCaseCallback<OrdersPage> {
            override fun onSuccess(model: OrdersPage) {
                // The first page starts the list anew, so orders gone from the server go from it too.
                orders.clear()
                page = 0
                orders.putAll(model.orders.associateBy { it.id })
                // Example: with total 25 and 10 orders received, this is false, so the scroll
                // listener stays enabled for more pages.
                allLoaded = model.total <= orders.size
                viewState.setScrollListenerEnabled(!allLoaded)
                showVisibleOrders()
                viewState.setErrorVisible(false)
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
                viewState.setErrorVisible(true)
            }
        }, 0)
    }

    fun loadNextPage() {
        // If a request is already running or the list is complete, the call does nothing.
        if (!loading && !allLoaded) {
            loading = true
            viewState.setPageLoading(true)
            getOrdersPageUseCase.execute(object : UseCaseCallback<OrdersPage> {
                override fun onSuccess(model: OrdersPage) {
                    orders.putAll(model.orders.associateBy { it.id })
                    // Example: 10 orders are held, 10 more arrive and total is 20. Since 20 <= 20,
                    // paging stops and the scroll listener is turned off.
                    allLoaded = model.total <= orders.size
                    if (allLoaded) {
                        viewState.setScrollListenerEnabled(false)
                    }
                    showVisibleOrders()
                    viewState.setPageLoading(false)
                    // page advances only on success, so after an error the same page number is
                    // requested again.
                    page++
                    loading = false
                }

                override fun onError(e: Throwable) {
                    loading = false
                    viewState.showError(e)
                    viewState.setPageLoading(false)
                }
            }, page + 1)
        }
    }

    fun repeatOrder(orderId: Int,
                    isReplaceCart: Boolean,
                    isRemoveItems: Boolean = false) {
        viewState.setRepeatProgress(true)
        // Only orders already in the map can be repeated. An unknown id returns before any request
        // is made.
        val order = orders[orderId]
        if (order == null) return
        if (isRemoveItems) {
            val filteredItems = order.items.toMutableList()
            order.items.forEach { orderItem ->
                cartItems.forEach { cartItem ->
                    if (orderItem.productId == cartItem.productId) {
                        filteredItems.remove(orderItem)
                    }
                }
            }
            // The reduced list is written back into the stored order object, so the map entry
            // keeps it too.
            order.items = filteredItems
        }
        // The request sends the order id as a string and always uses AddressChangeType.REMOVE.
        // Returned items are mapped with DeliveryPointMapper and shown as a stop list. The
        // cart-updated message shows either way.
        repeatUseCase.execute(object : UseCaseCallback<OrderItemsResult> {
            override fun onSuccess(model: OrderItemsResult) {
                viewState.setRepeatProgress(false)
                model.items?.let { items ->
                    if (items.isNotEmpty()) {
                        viewState.showStopList(
                                items.map { cartItem -> DeliveryPointMapper.map(cartItem) }
                        )
                    }
                }
                viewState.showCartUpdated()
            }

            override fun onError(e: Throwable) {
                viewState.setRepeatProgress(false)
                viewState.showError(e)
            }
        },
                RepeatOrderUseCase.RepeatOrderParams(
                        isReplaceCart = isReplaceCart,
                        orderId = order.id.toString(),
                        addressChangeType = AddressChangeType.REMOVE
                ))
    }

    fun scrollToOrder(orderId: Int) {
        // The position is the index among the orders the view shows, in the map's insertion order.
        // An unknown id leaves the scroll unchanged.
        val position = orders.values.filter { it.isVisible || it.isActive }.indexOfFirst {
            it.id == orderId
        }
        if (position >= 0) {
            viewState.scrollToPosition(position)
        }
    }
}
