/*
 * Sends each fresh launch and each new intent of the main screen to a root screen, and keeps a
 * daily push token upload scheduled. handleIntent tries sources in a fixed order: the modern
 * string extras first, then a legacy feedback bundle, then the legacy navigation extras, then the
 * intent's URI for payment results and product links. Anything left unmatched goes to the launch
 * screen. DeepLinkAction maps push action strings to destinations, and APP_LAUNCH counts as no
 * destination. Activity results with request code 42 are passed down through two levels of nested
 * fragments.
 */
package ru.obterel.android

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import base.BaseFragment
import java.util.concurrent.TimeUnit
import ru.obterel.android.view.base.BaseActivity
import ru.obterel.android.view.fragment.CartPaymentFragment

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This replaces rootView's own inset handling and hands the insets back unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            insets
        }
        // Only on a fresh start, so recreation doesn't route the same intent a second time.
        if (savedInstanceState == null)
            handleIntent(intent)

        // Runs on every creation. CANCEL_AND_REENQUEUE replaces any existing work with that name,
        // so each creation restarts the one-day period.
        scheduleSendPushToken()
    }

    private fun scheduleSendPushToken() {
        val sendTokenConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        // Runs once a day, and only when a network is connected and the battery isn't low. Under
        // the linear policy a retry would wait 23 h, then 46 h, and so on.
        val sendTokenWorkerRequest = PeriodicWorkRequest.Builder(SendPushTokenWorker::class.java, 1, TimeUnit.DAYS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 23, TimeUnit.HOURS)
            .setConstraints(sendTokenConstraints)
            .build()

        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "goulashSendTokenWork",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                sendTokenWorkerRequest
            )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null)
            handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // The modern extras win: when they carry a real action, nothing below is checked.
        if (handleDeepLinkAction(intent))
            return
        val interlayerAction = DeepLinkAction.fromPushAction(intent.getStringExtra(ARG_NAVIGATION_ACTION))
        // A feedback bundle takes precedence over any legacy action extra in the same intent.
        if (intent.hasExtra(ARG_FEEDBACK_PUSH)) {
            handleFeedbackPush(intent.getBundleExtra(ARG_FEEDBACK_PUSH))
        } else if (interlayerAction != null && interlayerAction != DeepLinkAction.APP_LAUNCH) {
            // Legacy IDs that are absent arrive as Int.MIN_VALUE, unlike the null that the modern
            // path passes.
            router.newRootScreen(
                NavigationScreens.deepLinkScreen(
                    interlayerAction,
                    intent.getIntExtra(ARG_NAVIGATION_ORDER, Int.MIN_VALUE),
                    intent.getIntExtra(ARG_NAVIGATION_CATEGORY, Int.MIN_VALUE),
                    intent.getIntExtra(ARG_NAVIGATION_PRODUCT, Int.MIN_VALUE),
                    intent.getBundleExtra(ARG_FEEDBACK_PUSH)
                )
            )
        } else {
            // Reached when no usable action was found. The URI can still point at a payment result
            // or a product page, and anything unmatched ends on the launch screen.
            val data = intent.data?.toString()
            if (data != null) {
                // The path test ignores case, but "success=1" must match exactly. A failed 3-D
                // Secure result fails this check and the next one, so it ends on the launch screen
                // unless it also looks like a product path.
                if (data.indexOf("/api/cart/payment3dsresult", ignoreCase = true) >= 0 &&
                    data.contains("success=1")) {
                    router.newRootScreen(NavigationScreens.deepLinkScreen(DeepLinkAction.SHOW_ORDER))
                    return
                } else if (data.indexOf("/paymentResult", ignoreCase = true) >= 0) {
                    router.newRootScreen(NavigationScreens.deepLinkScreen(DeepLinkAction.SHOW_ORDER))
                    return
                } else if (data.isProductPath() && handleProductPath(data)) {
                    return
                }
            }
            // Also reached when the intent carries no data.
            router.newRootScreen(NavigationScreens.launchScreen())
        }
    }

    private fun handleDeepLinkAction(intent: Intent): Boolean {
        val action =
            DeepLinkAction.fromPushAction(intent.getStringExtra(ARG_MODERN_NAVIGATION_ACTION))
        if (action != null && action != DeepLinkAction.APP_LAUNCH) {
            router.newRootScreen(
                NavigationScreens.deepLinkScreen(
                    action,
                    (intent.getStringExtra(ARG_MODERN_NAVIGATION_ORDER) ?: "").toIntOrNull(),
                    (intent.getStringExtra(ARG_MODERN_NAVIGATION_CATEGORY) ?: "").toIntOrNull(),
                    (intent.getStringExtra(ARG_MODERN_NAVIGATION_PRODUCT) ?: "").toIntOrNull(),
                    buildFeedbackArgs(intent)
                )
            )
            return true
        }
        return false
    }

    private fun buildFeedbackArgs(intent: Intent): Bundle {
        return bundleOf(
            "pro.arora.mobile.sushishef.extra.FEEDBACK_PUSH.URL" to
                    intent.getStringExtra(ARG_MODERN_NAVIGATION_FEEDBACK_PUSH_URL).orEmpty()
        )
    }

    private fun String.isProductPath(): Boolean {
        val regex = Regex(".*/.*/product/.*")
        return regex.matches(this)
    }

    private fun handleProductPath(data: String): Boolean {
        val route = data.split("/")
            .last()
            .extractLeadingDigits()

        return if (route.isNotEmpty()) {
            router.newRootScreen(NavigationScreens.deepLinkScreen(DeepLinkAction.SHOW_PRODUCT, productIdArg = route.toInt()))
            true
        } else {
            false
        }
    }

    /**
     * Stops at the first non-digit, so "abc12" yields "" and "007x" yields "007".
     */
    private fun String.extractLeadingDigits(): String = buildString {
        for (ch in this@extractLeadingDigits) {
            if (ch.isDigit()) append(ch) else break
        }
    }

    /**
     * Null does nothing, and a missing URL becomes "".
     */
    private fun handleFeedbackPush(feedbackBundle: Bundle?) {
        feedbackBundle?.let {
            val url = it.getString("pro.arora.mobile.sushishef.extra.FEEDBACK_PUSH.URL", "")
            // navigateTo pushes onto the current stack, whereas every other route in this class
            // replaces the root.
            router.navigateTo(NavigationScreens.feedbackScreen(url))
        }
    }

    override fun onPause() {
        // Reset before super.onPause, and checked again after super.onResume.
        presenter.resetStopList()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        presenter.checkStopList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request 42, the result first goes to the "cart_payment" fragment. It is found
        // through the activity container, then the BaseFragment's own container, then that inner
        // screen's children.
        if (requestCode == 42) {
            val fragment = supportFragmentManager.findFragmentById(containerId)
            if (fragment is BaseFragment) {
                fragment.childFragmentManager.findFragmentById(fragment.containerId)?.let {
                    val paymentFragment = it.childFragmentManager.findFragmentByTag("cart_payment")
                    if (paymentFragment is CartPaymentFragment)
                        paymentFragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
        // The same request then also reaches the inner screen itself, so two fragments see one
        // result, the payment fragment first.
        if (requestCode == 42) {
            val fragment = supportFragmentManager.findFragmentById(containerId)
            if (fragment is BaseFragment) {
                fragment.childFragmentManager.findFragmentById(fragment.containerId)?.let {
                    it.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    companion object {
        /**
         * Legacy extra keys, read by handleIntent. The modern keys below are read earlier, by
         * handleDeepLinkAction.
         */
        private const val ARG_NAVIGATION_ACTION = "pro.arora.mobile.sushishef.extra.NAVIGATION.ACTION"
        private const val ARG_NAVIGATION_ORDER = "pro.arora.mobile.sushishef.extra.NAVIGATION.ORDER_ID"
        private const val ARG_NAVIGATION_CATEGORY = "pro.arora.mobile.sushishef.extra.NAVIGATION.CATEGORY_ID"
        private const val ARG_NAVIGATION_PRODUCT = "pro.arora.mobile.sushishef.extra.NAVIGATION.PRODUCT_ID"
        private const val ARG_FEEDBACK_PUSH = "pro.arora.mobile.sushishef.extra.NAVIGATION.FEEDBACK_PUSH"

        private const val ARG_MODERN_NAVIGATION_ACTION = "action"
        private const val ARG_MODERN_NAVIGATION_ORDER = "order_id"
        private const val ARG_MODERN_NAVIGATION_CATEGORY = "category_id"
        private const val ARG_MODERN_NAVIGATION_PRODUCT = "product_id"

        private const val ARG_MODERN_NAVIGATION_FEEDBACK_PUSH_URL = "department_url"
    }

    enum class DeepLinkAction(val pushAction: String, private val deepLink: String) {
        APP_LAUNCH("app_launch", ""),
        SCORE_ORDER("score_order", ""),
        SHOW_ORDER("show_order", ""),
        SHOW_CATEGORY("category", "/bluda"),
        SHOW_PRODUCT("product", ""),
        SHOW_CART("app_cart", "/order/products"),
        SHOW_CHAT("show_messages", ""),
        SHOW_PUSH_FEEDBACK("rate_department", ""),
        BONUS_CARD("show_bonus_card", "");

        companion object {
            /**
             * Matches pushAction exactly and is case-sensitive. A null or unknown string gives
             * null, which both handlers treat the same as APP_LAUNCH.
             */
            fun fromPushAction(value: String?): DeepLinkAction? =
                DeepLinkAction.values().firstOrNull { it.pushAction == value }
        }
    }
}
