/*
 * Dialogs for the home screen: a base DialogFragment that reports dismissal, an address check that
 * sends its answer as a fragment result, and a delivery-time notice. Each dialog takes its data
 * through arguments set in newInstance, so the data is kept when the system recreates it.
 */
package modals

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import delivery.DeliveryInfo
import java.util.Date
import model.DeliveryMethod
import ru.obterel.android.R

/** A dialog that runs a callback when it closes, however it is closed. */
open class DismissibleDialog : DialogFragment() {
    /**
     * The callback is held only in this instance. After the system recreates the dialog, it is the
     * empty default until setOnDismiss is called again.
     */
    private var onDismiss: () -> Unit = {}

    fun setOnDismiss(callback: () -> Unit) {
        onDismiss = callback
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the framework's own dismiss handling, whether the dialog closes by a button,
        // back or an outside tap.
        onDismiss()
    }
}

/** Asks whether the order goes to the shown address; the answer goes back under [REQUEST_KEY]. */
class CheckAddressModal : DismissibleDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Drops a null or empty address or number before joining. For example, "Main St" and "12"
        // give "Main St 12", while "Main St" and "" give "Main St".
        val address = listOf(args.getString(ARG_ADDRESS), args.getString(ARG_NUMBER)).filter { !it.isNullOrEmpty() }.joinToString(" ")
        // isSelfDelivery picks the other title.
        val title = if (args.getBoolean(ARG_SELF)) R.string.home_check_address_self else R.string.home_check_address
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(address)
            .setPositiveButton(R.string.home_check_address_yes) { _, _ -> answer(true) }
            .setNegativeButton(R.string.home_check_address_change) { _, _ -> answer(false) }
            .create()
    }

    /**
     * Posts to the parent fragment manager, so the listener must be registered there under
     * REQUEST_KEY. true means confirm and false means change.
     */
    private fun answer(confirmed: Boolean) =
        parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to confirmed))

    companion object {
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.CheckAddressModal.REQUEST_KEY"
        const val RESULT_KEY = "pro.arora.mobile.sushishef.CheckAddressModal.RESULT_KEY"
        private const val ARG_ADDRESS = "address"
        private const val ARG_NUMBER = "number"
        private const val ARG_SELF = "self"

        fun newInstance(address: String, number: String, isSelfDelivery: Boolean) = CheckAddressModal().apply {
            arguments = bundleOf(ARG_ADDRESS to address, ARG_NUMBER to number, ARG_SELF to isSelfDelivery)
        }
    }
}

/** Shows when the order will be delivered or ready for pickup. */
class DeliveryTimeModal : DismissibleDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The type travels as its ordinal, so a value outside DeliveryType's range throws here.
        val type = DeliveryMethod.DeliveryType.values()[args.getInt(ARG_TYPE)]
        // -1 stands for absent, because a Bundle holds no null primitives. Without a date the
        // message is empty.
        val date = args.getLong(ARG_DATE, -1L).takeIf { it >= 0 }?.let { Date(it) }
        val time = args.getInt(ARG_TIME, -1).takeIf { it >= 0 }
        val text = date?.let { DeliveryInfo(type, it, time).getText(requireContext()) }.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_delivery_time)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_DATE = "date"
        private const val ARG_TIME = "time"

        fun newInstance(deliveryType: Int, deliveryDate: Date?, deliveryTime: Int?) = DeliveryTimeModal().apply {
            arguments = bundleOf(
                ARG_TYPE to deliveryType,
                ARG_DATE to (deliveryDate?.time ?: -1L),
                ARG_TIME to (deliveryTime ?: -1)
            )
        }
    }
}
