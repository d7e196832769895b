/*
 * Shows a titled list of delivery point items, one name per line, with a single OK button.
 * newInstance supplies the items and decides whether back or an outside tap may close the dialog.
 */
package ru.obterel.android.view.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R
import stoplist.DeliveryPointItem

/** Lists the dishes the kitchen cannot make now. */
class StopListNewDialog : DialogFragment() {
    private var items: List<DeliveryPointItem> = emptyList()

    /**
     * Names are joined with line breaks, so two items give a two-line message and an empty list
     * gives an empty one.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.stop_list_title)
            .setMessage(items.joinToString("\n") { it.name })
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        fun newInstance(items: List<DeliveryPointItem>, cancelable: Boolean) = StopListNewDialog().apply {
            this.items = items
            // With cancelable false only the OK button dismisses the dialog.
            isCancelable = cancelable
        }
    }
}
