package order

/** POST cart/repeatLastOrder: the order whose dishes go to the cart; [isModify] empties the cart first. */
class RepeatOrderBody(val orderId: String, val isModify: Boolean)
