/*
 * Supplies dialogs with their layout and their per-screen components. Unlike screens, a dialog
 * gets every component as the app component cast to the asked type.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import di.AppComponent
import moxy.MvpAppCompatDialogFragment
import ru.obterel.android.ObterelApplication

/** Base of the app's Moxy dialogs: inflates [getLayoutId] and reaches the app's Dagger components. */
open class BaseMvpDialog : MvpAppCompatDialogFragment() {
    /**
     * Falls back to getLayoutRes, so a dialog may override either name; BaseDialogFragment routes
     * this to getLayoutResId.
     */
    open fun getLayoutId(): Int? = getLayoutRes()

    /** The layout, under the name some dialogs give it. */
    open fun getLayoutRes(): Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutId()?.let { inflater.inflate(it, container, false) }

    fun hasComponent(type: Class<*>): Boolean = type.isInstance(appComponent())

    /** The per-screen component: the app component implements each of them. */
    fun <T> getComponent(type: Class<T>): T = type.cast(appComponent())

    /**
     * Throws if the application's component is not set yet.
     */
    private fun appComponent(): AppComponent = (requireActivity().application as ObterelApplication).component!!
}
