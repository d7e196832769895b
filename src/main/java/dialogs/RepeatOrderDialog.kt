/*
 * A confirmation before a past order's dishes are added again. The Int answer goes to the parent
 * fragment manager, with the same "repeat_order" string used as both the request key and the
 * bundle key. Closing by back or by an outside tap sends no code at all.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

/** Asks whether to add an order's dishes to the cart; answers "repeat_order" = 1 (add) or 2 (cancel). */
class RepeatOrderDialog : DialogFragment() {
    companion object {
        /**
         * create and newInstance are interchangeable; both return a dialog with no arguments.
         */
        fun create() = RepeatOrderDialog()

        fun newInstance() = RepeatOrderDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.order_repeat_question)
        .setPositiveButton(R.string.order_repeat) { _, _ -> answer(1) }
        .setNegativeButton(R.string.order_repeat_cancel) { _, _ -> answer(2) }
        .create()

    /**
     * The listener reads getInt("repeat_order"); any value other than 1 or 2 never comes from
     * here.
     */
    private fun answer(code: Int) = parentFragmentManager.setFragmentResult("repeat_order", bundleOf("repeat_order" to code))
}
