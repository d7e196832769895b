/*
 * Lists the pickup or delivery times in a dialog: slots builds the list from the arguments made by
 * createArguments, onCreateDialog shows the slots formatted, and a tap passes the chosen Date to
 * the listener set through setOnDateSelected.
 */
package datepicker

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import formatting.DateFormatter
import java.util.Calendar
import java.util.Date
import ru.obterel.android.R

/**
 * The times an order can be wanted at: every half hour from the earliest one until the end of the next
 * day. The chosen time goes to the listener the checkout binds.
 */
class DeliveryDatePickerDialog : DialogFragment() {
    /**
     * Held only in the fragment, not in its arguments, so after the dialog is recreated it is null
     * until set again, and taps then do nothing.
     */
    private var onDateSelected: ((Date) -> Unit)? = null

    fun setOnDateSelected(listener: (Date) -> Unit) {
        onDateSelected = listener
    }

    private fun slots(): List<Date> {
        val min = Date(requireArguments().getLong(ARG_MIN_DATE))
        // Rounds the minute up to the next :00 or :30 and clears the seconds: 12:10 becomes 12:30,
        // and 12:40 sets minute 60, which Calendar rolls over to 13:00.
        val calendar = Calendar.getInstance().apply {
            time = min
            val minutes = get(Calendar.MINUTE)
            set(Calendar.MINUTE, if (minutes == 0 || minutes == 30) minutes else if (minutes < 30) 30 else 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Midnight two days after min, so the last slots fall on the next day; only the hour and
        // minute are reset.
        val end = Calendar.getInstance().apply {
            time = min
            add(Calendar.DAY_OF_YEAR, 2)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
        val list = mutableListOf(min)
        while (calendar.before(end)) {
            // The first rounded slot can equal or come before min (12:30:15 rounds to 12:30:00),
            // so only later times are added; min itself always comes first.
            if (calendar.time.after(min)) list += calendar.time
            calendar.add(Calendar.MINUTE, 30)
        }
        return list
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val slots = slots()
        return AlertDialog.Builder(requireContext())
            .setTitle(if (requireArguments().getBoolean(ARG_IS_DELIVERY)) R.string.date_picker_delivery_title else R.string.date_picker_self_title)
            .setItems(slots.map { DateFormatter.format(it) }.toTypedArray()) { _, which -> onDateSelected?.invoke(slots[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_MIN_DATE = "min_date"
        private const val ARG_CURRENT_DATE = "current_date"
        private const val ARG_IS_DELIVERY = "is_delivery"
        private const val ARG_IS_RESTAURANT = "is_restaurant"

        fun createArguments(minDate: Date, currentCartDate: Date?, isDelivery: Boolean, isRestaurant: Boolean) = Bundle().apply {
            putLong(ARG_MIN_DATE, minDate.time)
            currentCartDate?.let { putLong(ARG_CURRENT_DATE, it.time) }
            putBoolean(ARG_IS_DELIVERY, isDelivery)
            putBoolean(ARG_IS_RESTAURANT, isRestaurant)
        }
    }
}
