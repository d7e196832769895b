/*
 * Manages a gift picker for a promo event, holding one row per gift from the event's limit and
 * rebuilding a row with copy whenever its count, selected or enabled state changes.
 * applyPromoEvent must run first, since submit and gift events do nothing until a promo event with
 * a limit is stored. Counts stay within both the event's total maxCount and each row's own
 * maxCount. After every change the whole list is pushed to the view, and submit sends every row's
 * count to SelectGiftsUseCase.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import cart.SelectGiftsUseCase
import events.GiftEvent
import items.GiftItem
import items.GiftItemFactory
import models.Cart
import models.SelectedGift
import moxy.InjectViewState
import promo.PromoEventModel
import views.GiftTypeView

/**
 * @suppress
 */
@InjectViewState
class GiftTypePresenter @javax.inject.Inject constructor(
    private val selectGiftsUseCase: SelectGiftsUseCase
) : BasePresenter<GiftTypeView>() {

    /**
     * Rows are replaced in place by index, so order and positions stay stable; applyPromoEvent
     * appends with addAll.
     */
    private val gifts: ArrayList<GiftItem> = ArrayList()

    private var promoEvent: PromoEventModel? = null

    fun submit() {
        promoEvent ?: return

        // Every row is sent, including rows with count 0, each tagged with the stored promo event
        // id.
        selectGiftsUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) {
                viewState.notifyParentClosed()
            }

            override fun onError(error: Throwable) {
                viewState.showError(error.message)
            }

        }, gifts.map { SelectedGift(promoEvent!!.id, it.id, it.count) })
    }

    fun applyPromoEvent(model: PromoEventModel) {
        promoEvent = model

        if (model.limit == null || model.limit.items.isEmpty()) {
            return
        }

        // Total of all limit item counts, passed to every row's factory call; for counts 1, 0 and
        // 2 the sum is 3.
        val sum = model.limit.items.sumBy { it.count }
        gifts.addAll(model.limit.items.map { GiftItemFactory.create(it, sum, model.limit.maxCount) })

        viewState.showGifts(gifts)
    }

    /**
     * Single-choice mode: the target flips between 0 and 1 and any other row at 1 drops to 0, so
     * counts [1,0,0] become [0,1,0] when the second row is toggled.
     */
    fun toggleGift(id: Int) {
        val foundIndex = gifts.indexOfFirst { it.id == id }
        val gift = gifts[foundIndex]

        gifts.forEachIndexed { index, item ->
            if (index == foundIndex) {
                gifts[foundIndex] = gifts[foundIndex].copy(
                    count = if (item.count == 1) 0 else 1
                )
            } else if (item.count == 1) {
                gifts[index] = gifts[index].copy(count = 0)
            }
        }

        viewState.showGifts(gifts)
    }

    fun handleGiftEvent(giftEvent: GiftEvent) {
        when (giftEvent) {
            is GiftEvent.Increment -> {
                val foundIndex = gifts.indexOfFirst { it.id == giftEvent.id }
                val gift = gifts[foundIndex]

                val limit = promoEvent?.limit?.maxCount ?: return

                val giftsSum = gifts.sumBy { it.count }
                // Total cap: with limit 3 and counts [1,1], the sum is 2, so 2+1 is not over the
                // limit and the increment proceeds.
                if (giftsSum + 1 > limit) return

                if (gift.count + 1 > gift.maxCount) return

                // Reaching the total limit disables every row, so the view offers no further
                // increments anywhere.
                if (giftsSum + 1 == limit) {
                    gifts.forEachIndexed { index, item ->
                        gifts[index] = item.copy(enabled = false)
                    }
                }

                gifts[foundIndex] = gifts[foundIndex].copy(
                    count = gift.count + 1,
                    selected = true
                )

                // A row that hits its own maxCount is disabled even while the total is still below
                // the limit.
                if (gifts[foundIndex].maxCount == gifts[foundIndex].count) {
                    gifts[foundIndex] = gifts[foundIndex].copy(enabled = false)
                }

                viewState.showGifts(gifts)
            }
            is GiftEvent.Decrement -> {
                val foundIndex = gifts.indexOfFirst { it.id == giftEvent.id }

                val limit = promoEvent?.limit?.maxCount ?: return

                val gift = gifts[foundIndex]
                if (gift.count == 0) return

                val giftsSum = gifts.sumBy { it.count }
                // A decrement at the total limit frees room, so every row below its own max is
                // re-enabled; rows at their max stay disabled.
                if (giftsSum == limit) {
                    gifts.forEachIndexed { index, item ->
                        if (item.count != item.maxCount) {
                            gifts[index] = item.copy(enabled = true)
                        }
                    }
                }

                if (gift.count - 1 == 0) {
                    gifts[foundIndex] = gifts[foundIndex].copy(selected = false)
                }

                // Checked against the count before the decrement, because a row at its max will be
                // one below it after this step.
                if (gifts[foundIndex].maxCount == gifts[foundIndex].count) {
                    gifts[foundIndex] = gifts[foundIndex].copy(enabled = true)
                }

                // The count is written last; copy keeps the selected and enabled changes made just
                // above.
                gifts[foundIndex] = gifts[foundIndex].copy(
                    count = gift.count - 1
                )

                viewState.showGifts(gifts)
            }
        }
    }
}
