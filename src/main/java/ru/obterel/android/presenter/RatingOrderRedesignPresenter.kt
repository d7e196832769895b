/*
 * Collects a customer's rating of one order and sends it. setOrderId must be called before the
 * view first attaches, because loading starts then and requests that order with details. The
 * loaded order supplies the per-product rating items and the tag options. The setters change the
 * overall rating, item ratings, checked options, anonymity and feedback text in place, and submit
 * sends them all through RateOrderUseCase only when the overall rating is above 0.
 */
package ru.obterel.android.presenter

import analytics.AnalyticsEvent
import analytics.AnalyticsUtility
import usecase.UseCaseCallback
import contract.RatingOrderRedesignView
import entity.Order
import entity.RatingScore
import moxy.InjectViewState
import orders.GetOrderByIdUseCase
import orders.RateOrderUseCase
import rating.RatingMapper
import rating.RatingItem
import ru.obterel.android.R
import javax.inject.Inject

@InjectViewState
class RatingOrderRedesignPresenter @Inject constructor(
        private val getOrderUseCase: GetOrderByIdUseCase,
        private val scoreUseCase: RateOrderUseCase,
        private val ratingMapper: RatingMapper,
        private val utility: AnalyticsUtility
) : BasePresenter<RatingOrderRedesignView>() {

    private var orderId: Int = 0
    private var rating: Int = 0
    private var isAnonymous: Boolean = false
    private var ratingItems: List<RatingItem> = emptyList()
    private var feedBack: String = ""
    /**
     * Filled from the loaded order's rating. When an option is checked or unchecked, its entry is
     * replaced by a copy rather than changed.
     */
    private val ratingOptions: MutableList<Order.RatingOption> = mutableListOf()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadOrder()
    }

    private fun loadOrder() {
        viewState.showLoading(true)
        val params = GetOrderByIdUseCase.GetOrderParams(
                orderId = orderId,
                isLoadDetails = true,
                isUpdateOrder = false
        )
        getOrderUseCase.execute(object : UseCaseCallback<Order> {
            override fun onSuccess(model: Order) {
                ratingItems = model.items.map { ratingMapper.toRatingItem(it) }
                model.rating?.options?.let { ratingOptions.addAll(it) }
                viewState.showProducts(ratingItems)
                // The last argument is true only when deliveryType is exactly "delivery".
                viewState.showOrderInfo(model.code, model.date, model.deliveryType == "delivery")
                viewState.showLoading(false)
            }

            override fun onError(e: Throwable) {
                viewState.showErrorMessage(e.message)
                viewState.showLoading(false)
            }

        }, params)
    }

    /**
     * Flattens the items one level, listing top-level items first and then all their children, and
     * keeps only those rated above 0. Example: an item rated 4 with children rated 3 and 0 yields
     * two scores, one for the item and one for the first child.
     */
    private fun buildRatingScores(): List<RatingScore> {
        val subItems: MutableList<RatingItem> = mutableListOf()
        ratingItems.forEach { item ->
            subItems.addAll(item.children)
        }
        return with(ratingItems + subItems) {
            filter { it.rating > 0f }
                    .map { ratingMapper.toRatingScore(it) }
        }
    }

    /**
     * The feedback text is trimmed, only checked options are sent, and messages is always empty.
     */
    private fun buildRateOrderParams() = RateOrderUseCase.RateOrderParams(
            orderId = orderId,
            items = buildRatingScores(),
            rating = Order.OrderRating(
                    rating = rating,
                    opinion = feedBack.trim(),
                    options = ratingOptions.filter { it.isChecked },
                    messages = emptyList(),
                    anonymous = isAnonymous
            )
    )

    private fun trackSendOrderRate() {
        utility.trackEvent(AnalyticsEvent.SEND_ORDER_RATE)
    }

    private fun sendRating() {
        viewState.setSubmitLoading(true)
        scoreUseCase.execute(object : UseCaseCallback<Order> {
            override fun onSuccess(model: Order) {
                trackSendOrderRate()
                viewState.onRatingSubmitted(orderId)
            }

            // An error clears the submit progress so that submit can be tried again. On success,
            // the view handles what follows through onRatingSubmitted.
            override fun onError(e: Throwable) {
                viewState.showErrorMessage(e.message)
                viewState.setSubmitLoading(false)
            }

        }, buildRateOrderParams())
    }

    fun setOptionChecked(isChecked: Boolean, id: Int) {
        // An id that matches no option is ignored.
        val optionIndex = ratingOptions.indexOfFirst { it.id == id }
        if (optionIndex >= 0) {
            val checkedOption = ratingOptions[optionIndex].copy(isChecked = isChecked)
            ratingOptions[optionIndex] = checkedOption
        }
    }

    fun setItemRating(rating: Float, index: Int) {
        // index must lie within ratingItems, or List.get throws.
        val ratingItem = ratingItems[index]
        ratingItem.rating = rating
        // Example: a feedback-enabled item with children that is rated 4 opens the components
        // dialog with a copy of its children. A rating of 5 opens nothing.
        if (ratingItem.isFeedbackEnabled && ratingItem.children.isNotEmpty() && rating < 5f) {
            val feedbackOptions = ArrayList(ratingItem.children)
            viewState.showComponentsDialog(ratingItem.title, feedbackOptions)
        }
    }

    fun setAnonymous(state: Boolean) {
        this.isAnonymous = state
    }

    fun showPositiveOptions() {
        // Only options whose type is exactly "positive" are shown here; showNegativeOptions does
        // the same with "negative".
        viewState.showOptions(ratingOptions.filter { it.type == "positive" })
    }

    fun showNegativeOptions() {
        viewState.showOptions(ratingOptions.filter { it.type == "negative" })
    }

    fun setRating(rating: Int) {
        this.rating = rating
    }

    fun submit() {
        // An overall rating of 0, the starting value, shows the order_rate_enter prompt instead of
        // sending.
        if (rating > 0) {
            sendRating()
        } else {
            viewState.showMessage(R.string.order_rate_enter)
        }
    }

    fun setOrderId(id: Int) {
        orderId = id
    }

    fun setFeedBack(feedBack: String) {
        this.feedBack = feedBack
    }

    companion object

}
