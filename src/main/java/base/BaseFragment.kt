package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import di.AppComponent
import io.reactivex.disposables.CompositeDisposable
import navigation.Router
import navigation.RouterHost
import ru.obterel.android.view.base.BaseActivity
import moxy.MvpAppCompatFragment
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R

/** Base of the app's Moxy fragments: inflates [layoutId] and reaches the app's Dagger components. */
open class BaseFragment : MvpAppCompatFragment() {
    protected val disposables = CompositeDisposable()

    open val layoutId: Int? get() = null

    /** The container of this fragment's child screens. */
    open val containerId: Int get() = R.id.main

    private var backEnabled = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }

    /** The activity's router. */
    val activityRouter: Router get() = (requireActivity() as BaseActivity).router

    /** The router that opened this screen: its parent's own, when the parent keeps one, else the activity's. */
    val parentRouter: Router
        get() = (parentFragment as? RouterHost)?.childRouter ?: (requireActivity() as BaseActivity).router

    /** Where a screen sets its views off the system bars; called once its view is made. */
    open fun applyWindowInsets() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWindowInsets()
    }

    fun setBackEnabled(enabled: Boolean) {
        backEnabled = enabled
    }

    /** The per-screen component: the app component implements each of them. */
    fun <T> component(type: Class<T>): T =
        type.cast((requireActivity().application as ObterelApplication).component as AppComponent)

    open fun dispatchTouchEvent(ev: MotionEvent) {}

    /** The status bar colour this screen wants; null keeps the activity's. */
    open fun getStatusBarColor(): Int? = null

    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) disposables.dispose()
    }
}
