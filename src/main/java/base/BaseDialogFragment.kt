package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import moxy.MvpAppCompatDialogFragment

/**
 * Base of the app's full-screen Moxy dialogs: inflates [getLayoutResId] and reaches the app's Dagger
 * components. [getDialogTheme] is applied when it names a style resource; the first commit's dialogs
 * give 22, which names none, and keep the default dialog theme.
 */
open class BaseDialogFragment : BaseMvpDialog() {
    open fun getLayoutResId(): Int? = null

    open fun getDialogTheme(): Int = 0

    override fun getLayoutId(): Int? = getLayoutResId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getDialogTheme().takeIf { it ushr 24 != 0 }?.let { setStyle(STYLE_NORMAL, it) }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
