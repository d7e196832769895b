/*
 * Shows a "what's new" alert dialog. Its OK button posts a fragment result to the parent fragment
 * manager, which a listener on REQUEST_KEY receives.
 */
package updates

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import modals.DismissibleDialog
import ru.obterel.android.R

/** What is new in this version; "OK" answers true under [REQUEST_KEY]. */
class UpdateDialog : DismissibleDialog() {
    /**
     * Only the positive button sets a result. Dismissing the dialog any other way posts nothing,
     * so a listener only ever sees true.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_whats_new)
            .setMessage(R.string.home_whats_new_text)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to true))
            }
            .create()

    companion object {
        // The key strings name a different class than this dialog. Listeners must use these
        // constants rather than build the strings from the dialog's name.
        const val REQUEST_KEY = "NewUpdateHomeDialog.REQUEST_KEY"
        const val RESULT_KEY = "NewUpdateHomeDialog.RESULT_KEY"

        // The source string is stored in the arguments under "source". This class does not read it
        // back.
        fun newInstance(source: String) = UpdateDialog().apply { arguments = bundleOf("source" to source) }
    }
}
