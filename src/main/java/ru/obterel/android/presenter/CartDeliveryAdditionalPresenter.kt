/*
 * Lets the user pick how many of each additional item to add to a cart. On first attach it reads
 * the cart from the repository and maps each cart group to an AdditionalGroup. It also sets a zero
 * counter for every item in countersByGroup. Click events change both the item's count and its
 * matching counter, then tell the view which position changed. submitAdditionals flattens every
 * item into an id-to-count map and sends it to the use case, closing the view on success.
 */
package ru.obterel.android.presenter

import cart.SetAdditionalItemsUseCase
import cart.UpdateCartAdditionalUseCase
import views.CartDeliveryAdditionalView
import events.CounterEvent
import models.Cart
import models.CartGroup
import repositories.CartRepository
import usecase.UseCaseCallback
import additionals.AdditionalGroup
import additionals.AdditionalItem
import moxy.InjectViewState
import mappers.AdditionalProductsMapper
import ru.obterel.android.data.cache.AppCache

@InjectViewState
class CartDeliveryAdditionalPresenter @javax.inject.Inject constructor(
    private val repository: CartRepository,
    private val updateCartAdditionalUseCase: UpdateCartAdditionalUseCase,
    private val setAdditionalItemsUseCase: SetAdditionalItemsUseCase,
    private val additionalProductsMapper: AdditionalProductsMapper,
    private val appCache: AppCache
) : BasePresenter<CartDeliveryAdditionalView>() {

    /**
     * Groups are kept in mapping order, and indexes into this list are what updateItems receives.
     */
    private val additionals = mutableListOf<AdditionalGroup>()
    /**
     * Keyed by group id, then item id. The values start at 0 and mirror item.count, and
     * hasSelectedAdditionals reads only these counters.
     */
    private val countersByGroup = LinkedHashMap<String, MutableMap<Int, Int?>>()

    /**
     * Only counters that initCounters created are changed, and an event with an unknown group or
     * item id leaves everything as it was.
     */
    private fun updateCounter(event: CounterEvent) {
        when (event) {
            is CounterEvent.Increment -> {
                val counters = countersByGroup[event.groupId]
                val value = counters?.get(event.id)
                if (counters != null && value != null)
                    counters[event.id] = value + 1
            }
            is CounterEvent.Decrement -> {
                val counters = countersByGroup[event.groupId]
                val value = counters?.get(event.id)
                if (counters != null && value != null)
                    counters[event.id] = value - 1
            }
        }
    }

    /**
     * Each group's counter map is replaced, so a repeated group id resets its counters to 0, and
     * items sharing an id share one counter.
     */
    private fun initCounters(additionals: List<AdditionalGroup>) {
        additionals.forEach { group ->
            countersByGroup[group.id] = LinkedHashMap()
            group.items.forEach { item ->
                countersByGroup.getValue(group.id)[item.id] = 0
            }
        }
    }

    private fun showAdditionals() {
        viewState.showItems(additionals)
    }

    private fun loadCart() {
        // The subscription is disposed as soon as subscribe returns, so only a cart emitted during
        // subscribe reaches this lambda.
        repository.getCart().subscribe { cart ->
            val list = mutableListOf<AdditionalGroup>()
            // A null groups list adds nothing, and the view is shown an empty list.
            cart.groups?.forEach { group: CartGroup ->
                list.add(additionalProductsMapper.map(group))
            }
            additionals.addAll(list)
            initCounters(list)
            showAdditionals()
        }.dispose()

    }

    fun hasSelectedAdditionals(): Boolean {
        // Returns true if any counter differs from 0. For example, one item incremented once gives
        // a counter of 1, so the result is true.
        return countersByGroup.any { it.value.any { counter -> counter.value != 0 } }
    }

    fun onAdditionalClick(event: CounterEvent) {
        // Ends up as [groupIndex, itemIndex], for example [0, 1] for the second item of the first
        // group. It holds only the group index if the item is missing, and it stays empty if the
        // group is missing.
        val selectedGroup = mutableListOf<Int>()

        when (event) {
            is CounterEvent.Increment -> {
                additionals.firstOrNull { it.id == event.groupId }?.let { group ->
                    selectedGroup.add(additionals.indexOf(group))
                    group.items.firstOrNull { it.id == event.id }?.let { item ->
                        selectedGroup.lastOrNull()?.let {
                            selectedGroup.add(additionals[it].items.indexOf(item))
                        }
                        // Increment has no upper limit on the count.
                        item.count++
                    }
                }
                updateCounter(event)
            }
            is CounterEvent.Decrement -> {
                additionals.firstOrNull { it.id == event.groupId }?.let { group ->
                    selectedGroup.add(additionals.indexOf(group))
                    group.items.firstOrNull { it.id == event.id }?.let { item ->
                        selectedGroup.lastOrNull()?.let {
                            selectedGroup.add(additionals[it].items.indexOf(item))
                        }

                        // Neither item.count nor its counter changes when the count is already 0.
                        if (item.count != 0) {
                            item.count--
                            updateCounter(event)
                        }

                    }
                }
            }
        }
        // updateItems can receive an empty or one-element list.
        viewState.updateItems(selectedGroup)
        viewState.updateSubmitState()
    }

    fun submitAdditionals() {
        // Items with a count of 0 are included too, so the map lists every item.
        val items = mutableListOf<AdditionalItem>()

        additionals.forEach { group ->
            items.addAll(group.items)
        }
        viewState.setLoading(true)
        val callback = object : UseCaseCallback<Cart> {
            override fun onSuccess(cart: Cart) {
                viewState.setLoading(false)
                viewState.close()
            }

            override fun onError(e: Throwable) {
                viewState.setLoading(false)
                viewState.showError(e)
            }
        }

        // If two groups hold items with the same id, the later item's count overwrites the earlier
        // one in this map.
        val itemsMap = LinkedHashMap<Int, Int>()

        items.forEach {
            itemsMap[it.id] = it.count
        }

        setAdditionalItemsUseCase.execute(callback, itemsMap)
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadCart()
    }
}
