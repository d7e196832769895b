/*
 * Gives dialogs a layout hook, a theme that is applied only when it is a resource id, a window
 * stretched to full screen on every start, and messages shown as toasts.
 */
package base

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import errors.ApiError
import ru.obterel.android.R

/**
 * Base of the app's full-screen Moxy dialogs: inflates [getLayoutResId] and reaches the app's Dagger
 * components. [getDialogTheme] is applied when it names a style resource; the dialogs
 * give 22, which names none, and keep the default dialog theme. [dialogHeight] is kept as the dialogs
 * give it, unused. [mvp.BaseView]'s messages show as toasts.
 */
open class BaseDialogFragment : BaseMvpDialog() {
    open val dialogHeight: Int get() = 0

    open fun getLayoutResId(): Int? = null

    open fun getDialogTheme(): Int = 0

    override fun getLayoutId(): Int? = getLayoutResId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resource ids keep their package in the top byte. The value 22 therefore shifts down to 0
        // and is skipped, while an app style id shifts to a non-zero value and is applied.
        getDialogTheme().takeIf { it ushr 24 != 0 }?.let { setStyle(STYLE_NORMAL, it) }
    }

    override fun onStart() {
        super.onStart()
        // Run on every start, after super.onStart has shown the dialog's window, so the dialog
        // fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    open fun showMessage(message: Int) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    open fun showErrorMessage(error: String?) {
        if (error.isNullOrEmpty()) showDefaultError() else Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
    }

    open fun showDefaultError() = showMessage(R.string.error_default)

    /**
     * An ApiError's detail is preferred; an error with no text at all ends in the default message.
     */
    open fun showError(e: Throwable) = showErrorMessage((e as? ApiError)?.detail ?: e.message)

    open fun showError(message: String) = showErrorMessage(message)
}
