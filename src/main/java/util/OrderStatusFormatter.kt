/*
 * Turns an order into its expected-time text and a status code into an icon; every code in
 * OrderStatusCode.Value shares one drawable, and any other code gives null.
 */
package util

import android.content.Context
import entity.Order
import formatting.DateFormatter
import ru.obterel.android.R
import statuses.OrderStatusCode

/** Texts and icons of an order's state on the order screen. */
object OrderStatusFormatter {
    /** When the order is expected: "Ожидаемое время: 18:40"; empty when the backend gives no time. */
    fun format(context: Context, order: Order): String = order.deliveryDate?.let {
        // Runs only for a non-null deliveryDate; otherwise orEmpty turns the null into "".
        context.getString(R.string.order_expected_time, DateFormatter.format(DateFormatter.Pattern.TIME, it))
    }.orEmpty()

    /** The icon of a known status. */
    fun iconFor(statusId: Int): Int? = if (OrderStatusCode.Value.entries.any { it.code == statusId }) R.drawable.ic_order_status else null
}
