/*
 * Two profile dialogs that answer through parentFragmentManager.setFragmentResult under public
 * constants. The listening fragment registers with the class's REQUEST_KEY and reads RESULT_KEY or
 * CONFIRM. Closing either dialog by back or by an outside tap sends no result, so the listener
 * must treat a missing answer as no choice.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

/** Picks the gender; answers 1 (female) or 2 (male) to the fragment that showed it. */
class SelectGenderDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_gender)
            .setItems(arrayOf(getString(R.string.female), getString(R.string.male))) { _, which ->
                parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to which + 1))
            }
            .create()

    companion object {
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.SelectGenderDialog.request_key"
        const val RESULT_KEY = "pro.arora.mobile.sushishef.SelectGenderDialog.result_key"

        fun newInstance() = SelectGenderDialog()
    }
}

/** Asks before the profile is removed; answers whether the user confirmed. */
class ConfirmationRemoveProfileDialog : DialogFragment() {
    /**
     * There is no newInstance, so callers construct the dialog directly; it needs no arguments.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.profile_remove_confirm)
            .setPositiveButton(R.string.remove_action) { _, _ -> answer(true) }
            .setNegativeButton(R.string.cancel_action) { _, _ -> answer(false) }
            .create()

    /**
     * Both buttons answer: remove sends true and cancel sends false, each in a bundle keyed by
     * CONFIRM and sent to REQUEST_KEY.
     */
    private fun answer(confirmed: Boolean) =
        parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(CONFIRM to confirmed))

    companion object {
        const val REQUEST_KEY = "pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.REQUEST_KEY"
        const val CONFIRM = "pro.arora.mobile.sushishef.ConfirmationRemoveProfileDialog.CONFIRM"
    }
}
