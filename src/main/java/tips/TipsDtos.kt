package tips

/** GET orders/getTipsCheck: the address of the order's tip receipt; none while no tip is paid. */
data class TipsReceipt(val url: String? = null)

/** POST orders/tips: the payment page of the tip; none when it is already paid (Google Pay). */
data class TipsResult(val success: Boolean = false, val url: String? = null)
