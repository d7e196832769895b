/*
 * Asks a yes or cancel question about deleting an address and reports only the yes. The positive
 * button posts a fragment result under the dialog's request key, which reaches a listener set for
 * that key on the same fragment manager. Cancel, back or a tap outside post nothing, so a missing
 * result means no.
 */
package ru.obterel.android.view.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import ru.obterel.android.R

/** Asks whether to delete the address; a yes is the result `…remove_address.result_key` = true. */
class RemoveAddressDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.remove_address_question)
            .setPositiveButton(R.string.remove_address_yes) { _, _ ->
                setFragmentResult(
                    "pro.arora.mobile.sushishef.remove_address.request_key",
                    bundleOf("pro.arora.mobile.sushishef.remove_address.result_key" to true)
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

    companion object {
        fun newInstance() = RemoveAddressDialog()
    }
}
