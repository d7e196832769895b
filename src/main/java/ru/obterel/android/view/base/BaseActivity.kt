/*
 * Base activity that sets up dependency injection, networking and navigation, and turns BaseView
 * error and message callbacks into snackbar-style texts or dialogs. onCreate builds and injects
 * the activity component before super.onCreate. It then inflates the base layout, registers an
 * HTTP client factory, sets the default time zone, syncs the notification flag and loads the user
 * when a token is cached. The navigator is attached in onResumeFragments and detached in onPause.
 * Text messages go through the fragment in R.id.main, so nothing is shown when that fragment is
 * not a BaseFragment.
 */
package ru.obterel.android.view.base

import navigation.NavigatorHolder
import navigation.Router

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import analytics.AnalyticsUtility

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat

import component.ActivityComponent
import di.AppComponent
import component.ComponentFactory

import ru.obterel.android.databinding.ActivityBaseBinding

import errors.ApiError
import errors.OrderException

import base.BackPressListener
import base.BaseFragment

import httpclient.HttpClientFactory

import java.util.TimeZone

import javax.inject.Inject

import messages.MessageHelper

import module.ActivityModule

import moxy.MvpAppCompatActivity
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import mvp.BaseView

import navigation.FragmentNavigator

import okhttp3.OkHttpClient

import registry.ClientRegistry

import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.BaseActivityPresenter

import errors.ServiceException
import user.GetUserFromRemoteUseCase

import ssl.SslSettings

@SuppressLint("Registered")
open class BaseActivity :
    MvpAppCompatActivity(),
    BaseView {
    private lateinit var binding: ActivityBaseBinding

    @Inject
    lateinit var appCache: AppCache

    @Inject
    lateinit var analyticsUtility: AnalyticsUtility

    lateinit var activityComponent: ActivityComponent

    /**
     * Built on first access in onResumeFragments; containerId is open, so an overriding subclass
     * supplies its own container.
     */
    private val navigatorLazy = lazy { FragmentNavigator(this, null, containerId) }

    /**
     * SSL settings for the OkHttp client built in onCreate, created on first use.
     * */
    private val sslConfigLazy = lazy { SslSettings() }
    private val sslConfig get() = sslConfigLazy.value
    private val navigator get() = navigatorLazy.value

    @Inject
    lateinit var router: Router

    @Inject
    lateinit var holder: NavigatorHolder

    lateinit var rootView: View

    @Inject
    @InjectPresenter
    lateinit var presenter: BaseActivityPresenter

    @Inject
    lateinit var getUserFromRemoteUseCase: GetUserFromRemoteUseCase

    /**
     * Writes to the cache only when the stored flag differs from the current permission, so
     * repeated starts with no change make no write.
     */
    private fun syncAppCacheState() {
        val hasPermission = (application as ObterelApplication).hasNotificationPermission()
        if (appCache.isNotificationEnabled != hasPermission) {
            appCache.setNotificationEnabled(hasPermission)
        }
    }

    private fun initActivityComponent() {
        activityComponent =
            ComponentFactory.builder()
                .appComponent(appComponent)
                .activityModule(createActivityModule())
                .build()
    }

    protected fun createActivityModule() = ActivityModule(this)

    /**
     * Throws if the application component has not been created yet.
     */
    val appComponent: AppComponent
        get() = (application as ObterelApplication).component!!

    protected open val containerId: Int
        get() = R.id.main

    /**
     * A null text falls back to the default error resource.
     */
    override fun showErrorMessage(error: String?) {
        if (error == null) {
            showDefaultError()
        } else {
            currentBaseFragment?.let { MessageHelper.showText(it, error, 0) }
        }
    }

    /**
     * Always looks in R.id.main, even when containerId is overridden; null when the container is
     * empty or holds another fragment type.
     */
    val currentBaseFragment: BaseFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentById(R.id.main)
            return if (fragment is BaseFragment) fragment else null
        }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun showDefaultError() {
        this.showMessage(2131755476)
    }

    /**
     * The current fragment sees every non-null event first; its result is ignored, so the activity
     * still dispatches the event normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            currentBaseFragment?.dispatchTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun configureWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(
            window,
            false,
        ) // let app content render behind the system bars
    }

    @ProvidePresenter
    fun createActivityPresenter() = presenter

    /**
     * The fragment consumes back only by implementing BackPressListener and returning true;
     * otherwise default back handling runs.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(containerId)

        if (!(fragment is BackPressListener && fragment.onBackPressed())) {
            super.onBackPressed()
        }
    }

    /**
     * Injection must precede super.onCreate, because Moxy creates presenters there and
     * createActivityPresenter returns the injected presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initActivityComponent()
        activityComponent.inject(this)

        super.onCreate(savedInstanceState)

        // Inflate the base layout of the activity
        binding = ActivityBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        rootView = window.decorView.rootView

        // A new client with the custom SSL socket factory and trust manager is built and
        // registered on each onCreate.
        val okHttpClient =
            OkHttpClient
                .Builder()
                .sslSocketFactory(
                    sslConfig.socketFactory,
                    sslConfig.trustManager,
                ).build()

        ClientRegistry.register(HttpClientFactory.create(applicationContext, okHttpClient))

        // This changes the process-wide default zone, so all later default date formatting and
        // parsing in the app uses GMT+5.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+5"))
        configureWindowInsets()
        syncAppCacheState()
        // The cached user is cleared at every start: with a kept session it comes again from the backend.
        if (appCache.getToken() != null) presenter.loadUserFromRemote(getUserFromRemoteUseCase)
    }

    override fun onPause() {
        // removeNavigator runs before super.onPause. It pairs with setNavigator in onResumeFragments, which
        // is called after fragments resume.
        holder.removeNavigator()
        super.onPause()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        holder.setNavigator(navigator)
    }

    override fun showMessage(message: Int) {
        currentBaseFragment?.let { MessageHelper.showTextRes(it, message, 0) }
    }

    /**
     * Server and client errors put the detail (empty when null) into a string resource; a
     * ServiceException shows its message, and a null message falls back to the default error.
     */
    override fun showError(e: Throwable) {
        when (e) {
            is ApiError.ServerErrorException -> {
                showErrorMessage(getString(2131755504, e.detail ?: ""))
            }

            is ApiError.ClientErrorException -> {
                showErrorMessage(getString(2131755499, e.detail ?: ""))
            }

            is ServiceException -> {
                showErrorMessage(e.message)
            }

            is OrderException -> {
                // Priority for order errors: the first entry of e.errors, else the first entry of
                // the order's errors, else a dialog for the invalid department delivery code, else
                // the exception message. For example, empty e.errors plus order errors ["A","B"]
                // shows a dialog with "A".
                val errors = e.errors
                if (!errors.isNullOrEmpty()) {
                    showAlertDialog(getString(2131755356, errors[0].text))
                } else {
                    val orderDto = e.order
                    orderDto
                        ?.errors
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { showAlertDialog(getString(2131755356, it[0].text)) }
                        ?: run {
                            if (e.code == OrderException.OrderErrorCode.INVALID_DEPARTMENT_DELIVERY.code) {
                                showErrorDialog()
                            } else {
                                showErrorMessage(e.message)
                            }
                        }
                }
            }

            else -> {
                showDefaultError()
            }
        }
    }

    /**
     * A single OK button with no listener simply dismisses the dialog.
     */
    private fun showAlertDialog(message: String) {
        AlertDialog
            .Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
            .show()
    }

    private fun showErrorDialog() {
        AlertDialog
            .Builder(this)
            .setMessage(2131755057)
            .setPositiveButton("OK", null)
            .create()
            .show()
    }
}
