/*
 * Gives every screen its inflated layout, its routing, its components and a bag of disposables. A
 * fragment with screens of its own returns a navigator from createNavigator. That navigator is
 * made on the first resume and kept; it is set on the holder on each resume and taken off on
 * pause, so only the resumed screen drives navigation. Components are looked up through the parent
 * fragments before the app component is used. Everything added to the bag is disposed in
 * onDestroy.
 */
package base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import component.ActivityComponent
import di.AppComponent
import di.HasComponent
import io.reactivex.disposables.CompositeDisposable
import navigation.RouterHost
import moxy.MvpAppCompatFragment
import ru.obterel.android.ObterelApplication
import navigation.Navigator
import navigation.NavigatorHolder
import navigation.Router
import ru.obterel.android.R
import ru.obterel.android.view.base.BaseActivity

/** Base of the app's Moxy fragments: inflates [layoutId] and reaches the app's Dagger components. */
open class BaseFragment : MvpAppCompatFragment() {
    /**
     * Disposed in onDestroy, not onDestroyView, so subscriptions outlive the view until the
     * fragment itself is gone.
     */
    protected val disposables = CompositeDisposable()

    open val layoutId: Int? get() = null

    /** The container of this fragment's child screens. */
    open val containerId: Int get() = R.id.main


    /**
     * Without a layout no view is made, and onViewCreated is not called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }

    /** The activity's router. */
    val activityRouter: Router get() = (requireActivity() as BaseActivity).router

    /** The router of this fragment's screens: the activity's unless the fragment has its own. */
    open val router: Router get() = activityRouter

    /** Holds the navigator of [createNavigator] while the fragment is resumed. */
    open val holder: NavigatorHolder get() = (requireActivity() as BaseActivity).holder

    /** The navigator of a fragment that shows screens of its own; null for the others. */
    open fun createNavigator(): Navigator? = null

    protected val navigatorFragmentManager: FragmentManager get() = childFragmentManager

    /**
     * Throws a NullPointerException if the application's component is not set yet.
     */
    val applicationComponent: AppComponent
        get() = (requireActivity().application as ObterelApplication).component!!

    val activityComponent: ActivityComponent get() = (requireActivity() as BaseActivity).activityComponent

    open fun onBackPressed(): Boolean = false

    /** Opens [url] in the app that handles it (the browser for web links). */
    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the dialer with [phoneNumber] filled in (no call permission needed). */
    open fun dialPhone(phoneNumber: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    open fun applyInsets() {}

    /**
     * Kept across pause and resume, so the same navigator comes back each time.
     */
    private var navigator: Navigator? = null

    override fun onResume() {
        super.onResume()
        (navigator ?: createNavigator().also { navigator = it })?.let { holder.setNavigator(it) }
    }

    override fun onPause() {
        // Only a fragment that set a navigator removes one, so other screens leave the holder as
        // it is.
        if (navigator != null) holder.removeNavigator()
        super.onPause()
    }

    /** The router that opened this screen: its parent's own, when the parent keeps one, else the activity's. */
    val parentRouter: Router
        get() = (parentFragment as? RouterHost)?.childRouter ?: (requireActivity() as BaseActivity).router

    /** Where a screen sets its views off the system bars; called once its view is made. */
    open fun applyWindowInsets() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // applyWindowInsets runs before applyInsets, so a screen that overrides both sees the
        // system-bar setup first.
        applyWindowInsets()
        applyInsets()
    }

    fun setBackEnabled(enabled: Boolean) {}

    fun setNavBarVisible(visible: Boolean) {}


    /** The per-screen component: the app component implements each of them. */
    fun <T> component(type: Class<T>): T =
        type.cast((requireActivity().application as ObterelApplication).component!!)

    /**
     * Checks the app component only. getComponent instead tries each parent's HasComponent,
     * nearest first, so a parent's matching component wins over a grandparent's and over the
     * app's.
     */
    fun hasComponent(type: Class<*>): Boolean = type.isInstance((requireActivity().application as ObterelApplication).component)

    /** The component of [type] that the nearest parent screen gives its children (HasComponent), else the app's. */
    fun <T> getComponent(type: Class<T>): T =
        generateSequence(parentFragment) { it.parentFragment }.mapNotNull { (it as? HasComponent<*>)?.getComponent() }
            .firstOrNull(type::isInstance)?.let(type::cast) ?: component(type)

    open fun dispatchTouchEvent(ev: MotionEvent) {}

    /** The status bar colour this screen wants; null keeps the activity's. */
    open fun getStatusBarColor(): Int? = null

    override fun onDestroy() {
        super.onDestroy()
        // Once the bag is disposed, any disposable added to it later is disposed on the spot.
        if (!disposables.isDisposed) disposables.dispose()
    }
}
