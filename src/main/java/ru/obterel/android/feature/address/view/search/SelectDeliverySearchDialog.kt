package ru.obterel.android.feature.address.view.search

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

/** The address search of the map (geo/suggest): not built yet, it only names itself. */
class SelectDeliverySearchDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.address_search)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        fun newInstance(deliveryType: Int, city: Int, currentLat: Double?, currentLon: Double?) = SelectDeliverySearchDialog()
    }
}
