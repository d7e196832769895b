/*
 * Builds the home screen's delivery line and its icon from the cart's type and time.
 */
package delivery

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import formatting.DateFormatter
import java.util.Date
import model.DeliveryMethod
import ru.obterel.android.R

/** The cart's way of getting the order and when: "Доставка к 12 мая, 18:00". */
class DeliveryInfo(
    private val type: DeliveryMethod.DeliveryType,
    private val date: Date,
    private val time: Int?
) {
    fun getText(context: Context): String {
        val kind = context.getString(
            if (type == DeliveryMethod.DeliveryType.DELIVERY) R.string.home_delivery_to else R.string.home_pickup_to
        )
        // time is a number of minutes added to date: 18:00 plus 30 shows 18:30; without a time,
        // date itself is shown.
        val whenText = DateFormatter.format(DateFormatter.Pattern.DATE_DAY_MONTH_TIME, time?.let { Date(date.time + it * 60_000L) } ?: date)
        return "$kind $whenText"
    }

    /**
     * The same icon serves delivery and pickup.
     */
    fun getIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.home_delivery_info)
}
