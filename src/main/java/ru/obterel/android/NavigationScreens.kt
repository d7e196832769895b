package ru.obterel.android

import android.os.Bundle
import androidx.fragment.app.Fragment
import navigation.FragmentScreen
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.view.fragment.CartDeliveryFragment
import ru.obterel.android.view.fragment.HomeFragment
import ru.obterel.android.view.fragment.LaunchFragment

/**
 * The app's screens by name. A screen whose fragment is not in the build yet opens an empty
 * fragment under its key.
 */
object NavigationScreens {
    private fun pending(key: String) = FragmentScreen(key) { Fragment() }

    fun launchScreen() = FragmentScreen("launch") { LaunchFragment() }

    fun mainScreen() = pending("main")

    fun deepLinkScreen(
        action: DeepLinkAction,
        orderId: Int? = null,
        categoryId: Int? = null,
        productIdArg: Int? = null,
        extras: Bundle? = null
    ) = pending("main:" + action.pushAction)

    fun feedbackScreen(url: String) = pending("feedback")

    fun deliveryScreen() = pending("delivery")

    fun programsScreen(hasReferralProgram: Boolean, hasBonusProgram: Boolean) = pending("programs")

    /** The screen named [name] ("main" or "delivery"), opened from [source]. */
    fun namedScreen(name: String, canBack: Boolean, isRoot: Boolean, source: String) = pending(name)

    /** The home catalog, scrolled to [categoryId] when given (Int.MIN_VALUE: none). */
    fun mainTabs(categoryId: Int? = null) = FragmentScreen("main_tabs") { HomeFragment.newInstance(categoryId, null) }

    /** The home catalog with the card of [productId] open. */
    fun productScreen(categoryId: Int?, productId: Int?) =
        FragmentScreen("product") { HomeFragment.newInstance(categoryId, productId) }

    fun addressSelection(canBack: Boolean) = pending("address_selection")

    fun orderDetails(orderId: Int) = pending("order_details")

    fun stories(pageId: Int, pageIds: IntArray) = pending("stories")

    fun cart() = FragmentScreen("cart") { CartDeliveryFragment() }

    fun checkout() = pending("checkout")
}
