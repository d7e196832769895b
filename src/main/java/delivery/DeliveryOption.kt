package delivery

import model.DeliveryMethod.DeliveryType

/** A way to get an order. */
data class DeliveryOption(val type: DeliveryType)
