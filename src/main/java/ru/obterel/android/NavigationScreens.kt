package ru.obterel.android

import android.os.Bundle
import ru.obterel.android.view.fragment.CartConfirmationFragment
import ru.obterel.android.view.fragment.SavedCardsFragment
import navigation.FragmentScreen
import types.InfoPageType
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.view.fragment.AgreementFragment
import model.DepartmentInfoModel
import ru.obterel.android.view.activity.DepartmentsInfoFlowFragment
import ru.obterel.android.view.fragment.CartDeliveryFragment
import ru.obterel.android.feature.address.view.city.SelectCityFragment
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.activity.SelectDeliveryFlowFragment
import ru.obterel.android.view.fragment.BonusDetailsFragment
import ru.obterel.android.view.fragment.RegistrationBonusFragment
import ru.obterel.android.view.fragment.DepartmentsListFragment
import ru.obterel.android.view.fragment.DepartmentsMapFragment
import ru.obterel.android.view.fragment.BonusProgramFragment
import ru.obterel.android.view.fragment.EditProfileFlowFragment
import ru.obterel.android.view.fragment.HomeFragment
import ru.obterel.android.view.fragment.SavedAddressesRedesignFragment
import ru.obterel.android.view.fragment.LaunchFragment
import ru.obterel.android.view.fragment.LoginFlowFragment
import ru.obterel.android.view.fragment.MessagesFragment
import ru.obterel.android.view.fragment.SmsFragment
import ru.obterel.android.view.fragment.FinishedOrderFragment
import ru.obterel.android.view.fragment.OrderFragmentRemake
import ru.obterel.android.view.fragment.CourierPositionFragment
import ru.obterel.android.view.fragment.TipsFragment
import ru.obterel.android.view.fragment.TipsReceiptFragment
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.view.fragment.OrdersHistoryFragment
import ru.obterel.android.view.fragment.banners.BannerPagerFragment
import ru.obterel.android.view.dialog.SearchFeedbackDialog

/** The app's screens by name. */
object NavigationScreens {
    fun launchScreen() = FragmentScreen("launch") { LaunchFragment() }

    /** The main shell; with [action], it then opens that action's screen. */
    fun mainScreen(action: DeepLinkAction? = null, orderId: Int? = null) =
        FragmentScreen("main") { MainTabsFragment.newInstance(action, orderId, null, null, null) }

    fun deepLinkScreen(
        action: DeepLinkAction,
        orderId: Int? = null,
        categoryId: Int? = null,
        productIdArg: Int? = null,
        extras: Bundle? = null
    ) = FragmentScreen("main:" + action.pushAction) {
        MainTabsFragment.newInstance(action, orderId, categoryId, productIdArg, extras)
    }

    /** The current order's screen (push, deep link, checkout, home); Int.MIN_VALUE: the user's current order. */
    fun orderInfo(orderId: Int) = FragmentScreen("order:$orderId") { OrderFragmentRemake.create(orderId) }

    /** An order of the history with its dishes, rating and repeat. */
    fun orderScreen(orderId: Int) = FragmentScreen("order_details:$orderId") { FinishedOrderFragment.newInstance(orderId) }

    /** The courier of the current order on the map, full screen. */
    fun courierPositionScreen(orderNumber: String) =
        FragmentScreen("courier_position") { CourierPositionFragment.create(true, orderNumber) }

    /** The tip for the courier of [orderId], paid in one of [types]. */
    fun tips(orderId: Int, types: List<PaymentTypeModel>) = FragmentScreen("tips") { TipsFragment.create(orderId, types) }

    /** The receipt of the tip paid for [orderId]. */
    fun tipsReceipt(orderId: Int) = FragmentScreen("tips_receipt") { TipsReceiptFragment.create(orderId) }

    /** The user's orders; with [orderId], that order opens over them. */
    fun ordersHistory(orderId: Int? = null) = FragmentScreen("orders_history") { OrdersHistoryFragment.newInstance(orderId) }

    /** A story's deep link: [deeplinkValue] is the category, or the product of category [deeplinkExtra]. */
    fun deepLinkScreen(deeplinkAction: DeepLinkAction, deeplinkValue: Int?, deeplinkExtra: Int? = null) =
        if (deeplinkAction == DeepLinkAction.SHOW_PRODUCT) {
            deepLinkScreen(deeplinkAction, categoryId = deeplinkExtra, productIdArg = deeplinkValue)
        } else {
            deepLinkScreen(deeplinkAction, categoryId = deeplinkValue)
        }


    fun chatScreen() = FragmentScreen("chat") { MessagesFragment() }

    fun cart() = FragmentScreen("cart") { CartDeliveryFragment() }

    fun departments() = FragmentScreen("departments") { DepartmentsInfoFlowFragment() }

    fun mapDepartments(departments: List<DepartmentInfoModel>) =
        FragmentScreen("departments_map") { DepartmentsMapFragment.newInstance(departments) }

    fun listDepartments(departments: List<DepartmentInfoModel>) =
        FragmentScreen("departments_list") { DepartmentsListFragment.newInstance(departments) }

    fun deliveryConditions() = infoPage(InfoPageType.DELIVERY_CONDITIONS)

    fun profile() = FragmentScreen("profile") { EditProfileFlowFragment() }

    /** The drawer's payment methods: the user's saved cards, the one payment method the user keeps. */
    fun paymentMethods() = FragmentScreen("payment_methods") { SavedCardsFragment() }

    fun payCards() = FragmentScreen("pay_cards") { SavedCardsFragment() }

    fun bonusCardInfo(afterRegistration: Boolean = false) =
        FragmentScreen("bonus_card") { BonusDetailsFragment.newInstance(afterRegistration) }

    fun bonusRegistration() = FragmentScreen("bonus_registration") { RegistrationBonusFragment.create() }

    /** The feedback form (a rated department's [url] has no place in it). */
    fun feedbackScreen(url: String) = FragmentScreen("feedback") { SearchFeedbackDialog() }

    /** The delivery type and address on the map; [canBack] lets it go back instead of to the main screen. */
    fun deliveryScreen(canBack: Boolean = false, replaceRoot: Boolean = true) =
        FragmentScreen("delivery") { SelectAddressOnMapFragment.newInstance(canBack, true, !replaceRoot) }

    fun programsScreen(hasReferralProgram: Boolean, hasBonusProgram: Boolean) = FragmentScreen("programs") { BonusProgramFragment() }

    fun infoPage(type: InfoPageType) = FragmentScreen("info:$type") { AgreementFragment.newInstance(type, false) }

    /** The screen named [name] ("main" or "delivery"), opened from [source]: the delivery flow, which ends on the main screen. */
    fun namedScreen(name: String, canBack: Boolean, isRoot: Boolean, source: String) =
        FragmentScreen(name) { SelectDeliveryFlowFragment.newInstance(canBack) }

    /** The home catalog, scrolled to [categoryId] when given (Int.MIN_VALUE: none). */
    fun mainTabs(categoryId: Int? = null) = FragmentScreen("main_tabs") { HomeFragment.newInstance(categoryId, null) }

    /** The home catalog with the card of [productId] open. */
    fun productScreen(categoryId: Int?, productId: Int?) =
        FragmentScreen("product") { HomeFragment.newInstance(categoryId, productId) }

    fun addressSelection(canBack: Boolean) = FragmentScreen("address_selection") { SelectDeliveryFlowFragment.newInstance(canBack) }

    /** The delivery address on the map, reached back from the city list. */
    fun addressScreen() = deliveryScreen(canBack = true, replaceRoot = false)

    /** The city list of the delivery flow, with [cityId] selected. */
    fun nextScreen(cityId: Int?) = FragmentScreen("cities") { SelectCityFragment.newInstance(cityId) }

    /** The user's saved addresses. */
    fun addresses() = FragmentScreen("addresses") { SavedAddressesRedesignFragment() }

    fun stories(pageId: Int, pageIds: IntArray) = FragmentScreen("stories") { BannerPagerFragment.newInstance(pageId, pageIds) }

    /** The login flow; its answer names [targetScreen]. */
    fun authorization(targetScreen: String, finishFlow: Boolean, addPhone: Boolean, canonicalName: String) =
        FragmentScreen(LoginFlowFragment.SCREEN_KEY) { LoginFlowFragment.newInstance(targetScreen) }

    fun loginScreen(targetScreen: String, finishFlow: Boolean, addPhone: Boolean) =
        authorization(targetScreen, finishFlow, addPhone, "")

    /** The code screen for [phone]; [type] is an auth.AuthType ordinal. */
    fun smsScreen(phone: String?, showNavBar: Boolean, type: Int) =
        FragmentScreen("sms") { SmsFragment.newInstance(phone, showNavBar, type) }

    fun termsScreen() = infoPage(InfoPageType.PRIVATE_POLICY)

    fun dataProcessingPolicy() = infoPage(InfoPageType.DATA_PROCESSING)

    fun checkout() = FragmentScreen("checkout") { CartConfirmationFragment() }
}
