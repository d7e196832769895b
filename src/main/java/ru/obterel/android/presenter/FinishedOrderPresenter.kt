/*
 * Shows one finished order and lets the user repeat it, pay for it online or rate it. setOrderId
 * must be called before the first view attach, because onFirstViewAttach loads the order with the
 * stored id, which is 0 otherwise. The loaded order is kept in a field that repeatOrder and
 * showOnlinePayment read, and both do nothing until it has arrived. After the order loads, the
 * payment type is fetched into paymentMethod, which gates showOnlinePayment. Order items that are
 * not excluded are split into regular items and gifts, and the order's cart groups become
 * additional products for the view.
 */
package ru.obterel.android.presenter

import usecase.UseCaseCallback
import checkout.GetPaymentTypeUseCase
import cart.RepeatOrderUseCase
import stoplist.DeliveryPointMapper
import delivery.AddressChangeType
import models.CartGroup
import models.CartItem
import entity.Order
import entity.Order.OrderItem
import entity.OrderItemsResult
import entity.PaymentMethod
import mapping.AdditionalsMapper
import mapping.ProductMapper
import moxy.InjectViewState
import orders.GetOrderByIdUseCase
import payment.PaymentTypeResult
import ru.obterel.android.model.ProductAdditional
import stoplist.DeliveryPointItem
import ru.obterel.android.model.OrderProductModel
import javax.inject.Inject
import view.FinishedOrderView

@InjectViewState
class FinishedOrderPresenter @Inject constructor(private val getOrderByIdUseCase: GetOrderByIdUseCase, private val repeatUseCase: RepeatOrderUseCase,
                             private val additionalsMapper: AdditionalsMapper, private val productMapper: ProductMapper,
                             private val getPaymentType: GetPaymentTypeUseCase) : BasePresenter<FinishedOrderView>() {

    /**
     * Zero until setOrderId runs; rateOrder ignores zero and negative ids.
     */
    private var orderId: Int = 0
    private var order: Order? = null

    private  var cartItems: List<CartItem> = ArrayList()
    /**
     * Stays UNDEFINED until the payment type loads, so showOnlinePayment does nothing before then
     * or after a failed load.
     */
    private var paymentMethod = PaymentMethod.Type.UNDEFINED

    /**
     * Expands each gift into one entry per unit of its quantity; for example, a gift whose
     * quantity converts to 3 adds three references to the same OrderItem before mapping.
     */
    private fun toGiftItems(gifts: List<OrderItem>): List<OrderProductModel> {
        val items: MutableList<OrderItem> = ArrayList()
        for (item in gifts) {
            var i = 0
            val size = item.quantity.toInt()
            while (i < size) {
                items.add(item)
                i++
            }
        }
        return productMapper.map(items)
    }

    /**
     * The repeat chip is set up only for an ONLINE payment method on an order marked payable; an
     * error is ignored and leaves paymentMethod unchanged.
     */
    private fun loadPaymentType(order: Order) {
        getPaymentType.execute(object : UseCaseCallback<PaymentTypeResult> {
            override fun onSuccess(paymentType: PaymentTypeResult) {
                paymentMethod = paymentType.paymentMethod
                if (paymentType.paymentMethod == PaymentMethod.Type.ONLINE && order.isPayable) {
                    viewState.setupRepeatChip()
                }
            }

            override fun onError(e: Throwable) {}
        }, null)
    }

    /**
     * The result is stored first, so repeatOrder and showOnlinePayment can use the order as soon
     * as this callback runs.
     */
    private fun loadOrder() {
        viewState.setLoading(true)
        getOrderByIdUseCase.execute(object : UseCaseCallback<Order> {
            override fun onSuccess(order: Order) {
                this@FinishedOrderPresenter.order = order

                val paid: MutableList<OrderItem> = ArrayList()
                for (e in order.items) {
                    // Comparing with true keeps items whose isExcluded is false or null.
                    if (e.isExcluded != true) {
                        paid.add(e)
                    }
                }
                val orderItems: MutableList<OrderItem> = ArrayList()
                val gifts: MutableList<OrderItem> = ArrayList()
                for (item in paid) {
                    if (!item.isGift) {
                        orderItems.add(item)
                    } else {
                        gifts.add(item)
                    }
                }
                viewState.showOrder(order, productMapper.map(orderItems))
                viewState.showGifts(toGiftItems(gifts))
                viewState.setLoading(false)
                // The payment type request and the additionals follow only after the order is
                // shown and loading is switched off.
                loadPaymentType(order)
                showCartItems(order.cartGroups)
            }

            override fun onError(e: Throwable) {
                viewState.showError(e)
                viewState.setLoading(false)
            }
        }, GetOrderByIdUseCase.GetOrderParams(orderId, true, true))
    }

    private fun showCartItems(items: List<CartGroup>?) {
        val groupItemList: List<ProductAdditional> = additionalsMapper.mapCartGroups(items)
        viewState.setAdditionals(groupItemList)
    }

    fun setOrderId(orderId: Int) {
        this.orderId = orderId
    }

    /**
     * isReplaceCart is passed on to the use case. With isRemoveItems, items whose productId
     * matches any entry in cartItems are dropped from the stored order, and that change remains
     * for later calls.
     */
    fun repeatOrder(isReplaceCart: Boolean, isRemoveItems: Boolean = false) {
        val order = order ?: return
        viewState.setLoading(true)
        // Works on a copy so that items can be removed while the loop walks the original list.
        val list = ArrayList(order.items)
        if (isRemoveItems) {
            for (item in order.items) {
                for (cartItem in cartItems) {
                    if (item.productId == cartItem.productId) {
                        list.remove(item)
                    }
                }

            }
            order.items = list
        }
        // Parameters are the cart choice, the order id as text and AddressChangeType.REMOVE.
        repeatUseCase.execute(object : UseCaseCallback<OrderItemsResult> {
            override fun onSuccess(model: OrderItemsResult) {
                viewState.setLoading(false)
                val result = model.items
                // A non-empty result is mapped point by point into a stop list for the view;
                // onOrderRepeated is called whether or not a stop list was shown.
                if (result != null && !result.isEmpty()) {
                    val deliveryPointItemList = ArrayList<DeliveryPointItem>(result.size)
                    for (point in result) {
                        deliveryPointItemList.add(DeliveryPointMapper.map(point))
                    }
                    viewState.showStopList(deliveryPointItemList)
                }
                viewState.onOrderRepeated()
            }

            override fun onError(e: Throwable) {
                viewState.setLoading(false)
                viewState.showError(e)
            }
        }, RepeatOrderUseCase.RepeatOrderParams(isReplaceCart, order.id.toString(), addressChangeType = AddressChangeType.REMOVE)
        )
    }

    fun showOnlinePayment() {
        val order = order ?: return
        // Identity comparison is enough because each enum constant is a single instance.
        if (PaymentMethod.Type.ONLINE === paymentMethod) {
            val id = order.id
            val rating = order.rating
            val comment = order.comment?.text
            // A missing comment is passed to the view as an empty string.
            viewState.showOnlinePaymentScreen(id, rating, comment ?: "", true)
        }
    }

    /**
     * Uses the stored orderId rather than the loaded order, so it works before the order arrives
     * as long as setOrderId gave a positive id.
     */
    fun rateOrder(rating: Float) {
        if (orderId > 0) {
            viewState.showRatingDialog(orderId, rating)
        }
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadOrder()
    }
}
