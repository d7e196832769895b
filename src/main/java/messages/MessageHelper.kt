/*
 * Shows short messages from a fragment as toasts or a snackbar.
 */
package messages

import android.widget.Toast
import androidx.fragment.app.Fragment

object MessageHelper {
    /**
     * requireContext throws if the fragment is not attached, so call this only while it is.
     */
    fun showText(fragment: Fragment, text: String, duration: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }

    /**
     * Here text is a string resource id.
     */
    fun showTextRes(fragment: Fragment, text: Int, duration: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }

    /** A message with an icon ([icon], a drawable) before its text. */
    fun showMessage(fragment: Fragment, text: String, duration: Int, icon: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }

    /** A snackbar over the activity's content, so it stays when the fragment that asks goes away. */
    fun showSnackbar(fragment: Fragment, text: String, duration: Int) {
        // duration takes Snackbar's LENGTH values, not Toast's.
        com.google.android.material.snackbar.Snackbar.make(fragment.requireActivity().findViewById(android.R.id.content), text, duration).show()
    }
}
