package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import di.AppComponent
import errors.ApiError
import moxy.MvpAppCompatDialogFragment
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R

/**
 * Base of the app's Moxy dialogs: inflates [layoutId] (or [getLayoutResId]), reaches the app's Dagger
 * components and shows [mvp.BaseView]'s messages as toasts. [dialogHeight] and [getDialogTheme] are
 * the values the dialogs give; they are not resource ids, and no theme is applied from them.
 */
open class BaseDialogFragment : MvpAppCompatDialogFragment() {
    open val layoutId: Int? get() = getLayoutResId()

    open val dialogHeight: Int get() = 0

    open fun getLayoutResId(): Int? = null

    open fun getDialogTheme(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }

    /** The per-screen component: the app component implements each of them. */
    fun <T> getComponent(type: Class<T>): T =
        type.cast((requireActivity().application as ObterelApplication).component as AppComponent)

    open fun showMessage(message: Int) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    open fun showErrorMessage(error: String?) {
        if (error.isNullOrEmpty()) showDefaultError() else Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
    }

    open fun showDefaultError() = showMessage(R.string.error_default)

    open fun showError(e: Throwable) = showErrorMessage((e as? ApiError)?.detail ?: e.message)
}
