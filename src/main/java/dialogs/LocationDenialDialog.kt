/*
 * A one-button alert: OK only closes it, and no fragment result is set, so the screen that shows
 * it gets no answer back.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

/** Says that without the location permission the map cannot find the user. */
class LocationDenialDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.location_denied)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
