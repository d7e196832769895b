package messages

import android.widget.Toast
import androidx.fragment.app.Fragment

object MessageHelper {
    fun showText(fragment: Fragment, text: String, duration: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }

    fun showTextRes(fragment: Fragment, text: Int, duration: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }
}
