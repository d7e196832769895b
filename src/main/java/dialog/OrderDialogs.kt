/*
 * Two alert DialogFragments for order screens. One opens the app's notification settings page. The
 * other shows an update notice and tells the parent fragment manager once it has been read. Both
 * build their AlertDialog in onCreateDialog, so a recreated fragment builds it again.
 */
package dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

/** Asks to turn the app's notifications on; "Включить" opens the system's notification settings of the app. */
class EnablePushDialog : DialogFragment() {
    companion object {
        fun create() = EnablePushDialog()
    }

    /**
     * The positive button starts the system settings activity for this app's package, which
     * EXTRA_APP_PACKAGE names; the negative button only closes the dialog, and neither button sets
     * a result.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.order_push_title)
        .setPositiveButton(R.string.order_push_turn_on) { _, _ ->
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
        }
        .setNegativeButton(R.string.order_repeat_cancel, null)
        .create()
}

/** Tells what is new in the app; answers "NewUpdateHomeDialog.RESULT_KEY" = true once it is read. */
class NewUpdateHomeDialog : DialogFragment() {
    companion object {
        fun create(source: String) = NewUpdateHomeDialog().apply { arguments = bundleOf("source" to source) }
    }

    /**
     * Only OK sets a result. Closing by back or by an outside tap sends nothing, so a listener on
     * the literal request key hears only the true answer.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.update_notice)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            parentFragmentManager.setFragmentResult("NewUpdateHomeDialog.REQUEST_KEY", bundleOf("NewUpdateHomeDialog.RESULT_KEY" to true))
        }
        .create()
}
