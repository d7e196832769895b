package base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import ui.viewBindingWithCleanup

/** The fragment's view binding, made on first use and forgotten with the view. */
fun <T : ViewBinding> Fragment.viewBinding(bind: (View) -> T) = viewBindingWithCleanup(bind)
