/*
 * Hosts a side drawer around a content container and, on first creation, turns its launch
 * arguments (a push action, order, category and product ids, and a feedback bundle) into router
 * calls. The dependency component is built and injected before the base onCreate runs. The
 * presenter then fills the drawer through view callbacks: showUser switches between the guest and
 * signed-in blocks, showBonusCard picks one of three card states, and showNavItems fills the link
 * list. Drawer clicks either open activity-level screens or, through ScreenSwitcher, replace
 * fragments inside the drawer's content container. Child screens reach the drawer through
 * onChildTarget, and the result of the login flow comes back through a fragment result listener
 * keyed by screen name.
 */
package ru.obterel.android

import settings.Settings
import base.BaseFragment
import base.viewBinding
import burgermenu.MainTabsView
import core.AppConfig
import navigation.FragmentNavigator
import debug.DebugMenu
import di.DaggerMainTabsComponent
import di.MainTabsComponent
import inject.ComponentHolder
import dev.chrisbanes.insetter.applyInsetter
import model.User
import modules.FragmentModule
import navigation.Holder
import navigation.Navigator
import navigation.ParentCallbacks
import navigation.Router
import navitems.NavItem
import navitems.NavItemAdapter
import phone.PhoneNumber
import phone.PhoneNumberBuilder
import phoneformats.PhoneFormats
import navigation.Screen
import utils.KeyboardUtils
import util.PriceFormatter
import extensions.inVisible as inVisibles
import extensions.visible as visibles
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.setFragmentResultListener
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Bundle
import android.text.BidiFormatter
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.BaseView
import javax.inject.Inject
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.databinding.FragmentBurgerMenuBinding
import ru.obterel.android.presenter.BurgerMenuPresenter
import ru.obterel.android.view.fragment.BonusesClickTarget
import ru.obterel.android.view.fragment.CartClickTarget
import ru.obterel.android.view.fragment.HomeFragment
import ru.obterel.android.view.fragment.ParentClickTarget
import ru.obterel.android.view.fragment.RatingOrderRedesignFragment

/**
 * Serves as the presenter's view, as the holder of the component that children read through
 * component, and as the parent that handles child click targets.
 */
class MainTabsFragment : BaseFragment(), MainTabsView, ComponentHolder<MainTabsComponent>, ParentCallbacks {
    companion object {
        /**
         * A Bundle cannot hold a null int, so each missing id is stored as Int.MIN_VALUE. The keys
         * written here must match the ones read in handleArguments. Because every key is always
         * written, an id read back there is either the value passed in or MIN_VALUE.
         */
        fun newInstance(
            navigation: DeepLinkAction?,
            orderId: Int?,
            categoryId: Int?,
            productId: Int?,
            feedbackBundle: Bundle?,
        ): MainTabsFragment {
            return MainTabsFragment().apply {
                // The capacity of 5 matches the five entries put below.
                arguments = Bundle(5).apply {
                    putString("pro.arora.mobile.sushishef.extra.NAVIGATION.ACTION", navigation?.pushAction)
                    putInt("pro.arora.mobile.sushishef.extra.NAVIGATION.ORDER_ID", orderId ?: Int.MIN_VALUE)
                    putInt("pro.arora.mobile.sushishef.extra.NAVIGATION.CATEGORY_ID", categoryId ?: Int.MIN_VALUE)
                    putInt("pro.arora.mobile.sushishef.extra.NAVIGATION.PRODUCT_ID", productId ?: Int.MIN_VALUE)
                    putBundle("pro.arora.mobile.sushishef.extra.NAVIGATION.FEEDBACK_PUSH", feedbackBundle)
                }
            }
        }
    }
    /**
     * Set in initComponent. The component getter uses !!, so reading component before onCreate
     * throws a NullPointerException.
     */
    private var mainTabsComponent: MainTabsComponent? = null

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: Holder

    override val component: MainTabsComponent
        get() = mainTabsComponent!!

    override val layoutId: Int
        get() = R.layout.fragment_burger_menu

    @Inject
    lateinit var appCache: AppCache

    @Inject
    @InjectPresenter
    lateinit var burgerMenuPresenter: BurgerMenuPresenter

    private val binding: FragmentBurgerMenuBinding by viewBinding(FragmentBurgerMenuBinding::bind)

    /**
     * Created on first use. The click callback branches on the item's url: two fixed keys open
     * activity-level screens, and any other value is opened as a URL. Every branch also closes the
     * drawer.
     */
    private val navItemAdapter: NavItemAdapter by lazy {
        NavItemAdapter {
            when (it.url) {
                "departments_navigation_url" -> {
                    activityRouter.navigateTo(NavigationScreens.departments())
                    closeDrawer()
                }

                "delivery_conditions_navigation_url" -> {
                    activityRouter.navigateTo(NavigationScreens.deliveryConditions())
                    closeDrawer()
                }

                else -> {
                    openUrl(it.url)
                    closeDrawer()
                }
            }
        }
    }
    /**
     * Runs from onViewCreated inside with(binding), so these bare view names resolve to the
     * binding's views.
     */
    private fun FragmentBurgerMenuBinding.setupViews() {
        tvCompanyName.setOnClickListener { openUrl("https://partners.example/partnership"); closeDrawer() }
        tvCompanyAppVersion.text = getString(R.string.version_name, "1.50.0")
        rvNavItems.adapter = navItemAdapter
        // Raises the header and partnership cards once content scrolls away from the top.
        scrollView.setOnScrollChangeListener(scrollElevationListener())

        partnershipCard.setOnClickListener {
            openUrl("https://partners.example/partnership")
            drawerLayout.closeDrawer(GravityCompat.START, true)
        }

        // The debug menu is only wired up when tester options are enabled. Tapping the version
        // label then shows the menu, anchored to that label.
        if (AppConfig.TESTER_OPTIONS_AVAILABLE) {
            val debugMenu = DebugMenu(appCache)
            tvCompanyAppVersion.setOnClickListener {
                debugMenu.show(it)
            }
        }
    }

    /**
     * Animates the elevation of both cards between 0 and 24 over 50 ms, but only when the scroll
     * crosses the top edge. The animator is created the first time it is needed.
     */
    private fun scrollElevationListener(): NestedScrollView.OnScrollChangeListener {
        return object : NestedScrollView.OnScrollChangeListener {
            private val elevation = 24.0f
            private val animator by lazy {
                ValueAnimator.ofFloat(0.0f, elevation).apply {
                    duration = 50L
                    interpolator = DecelerateInterpolator()
                    addUpdateListener {
                        // Both cards receive the same animated value, so their elevations stay
                        // equal.
                        binding.headerCard.cardElevation = it.animatedValue as Float
                        binding.partnershipCard.cardElevation = it.animatedValue as Float
                    }
                    start()
                }
            }

            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int,
            ) {
                // Example: scrolling from 0 to 15 while the elevation is 0 runs 0→24, and
                // scrolling from 15 back to 0 while it is 24 reverses it. If a scroll event
                // arrives while the elevation is between 0 and 24, neither equality check passes
                // and the event is ignored.
                if (oldScrollY == 0 && scrollY > 0 && binding.headerCard.cardElevation == 0f) {
                    animator.start()
                } else if (oldScrollY > 0 && scrollY == 0 && binding.headerCard.cardElevation == elevation) {
                    animator.reverse()
                }
            }
        }
    }

    /**
     * Takes the parent BaseFragment's router if there is one, otherwise the activity router. The
     * navigator works on navigatorFragmentManager, so screens opened through this fragment's
     * router land in the drawer content container.
     */
    override fun createNavigator(): Navigator {
        val router: Router = (parentFragment as? BaseFragment)?.router ?: activityRouter
        return ScreenSwitcher(
            requireActivity(),
            router,
            navigatorFragmentManager,
        )
    }

    /**
     * A FragmentNavigator fixed to R.id.drawerContentContainer.
     */
    class ScreenSwitcher(activity: FragmentActivity, router: Router, fm: FragmentManager) :
        FragmentNavigator(activity, router, R.id.drawerContentContainer, fm) {

        override fun prepareTransaction(
            screen: Screen,
            fragmentTransaction: FragmentTransaction,
            currentFragment: Fragment?,
            nextFragment: Fragment,
        ) {
            // The base setup runs for every screen, root or not.
            super.prepareTransaction(screen, fragmentTransaction, currentFragment, nextFragment)
            if (screen.isRoot()) {
                // No screen needs extra transaction setup.
                nextFragment.javaClass
            }
        }
    }

    /**
     * The builder applies the default phone format to the raw number as it is inserted, and
     * toString returns the formatted result. BidiFormatter then wraps it so the digits and the
     * plus sign keep left-to-right order inside right-to-left text.
     */
    private fun formatPhone(userNumber: String): String {
        val phoneNumber: PhoneNumber =
            PhoneNumberBuilder(PhoneFormats.DEFAULT, true)
                .apply {
                    insert(userNumber)
                }


        return BidiFormatter.getInstance().unicodeWrap(phoneNumber.toString())
    }

    /**
     * Reads the chat flag from the cache at call time. It is called only from onViewCreated, so
     * the label reflects the flag as it was when the view was created.
     */
    private fun chatButtonText(): String {
        return getString(
            if (appCache.isChatEnabled) R.string.ncb_chat_active
            else R.string.ncb_chat_inactive
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come first so that the @Inject fields, including the presenter returned
        // by createPresenter, are set before the base onCreate can read them.
        initComponent()
        super.onCreate(savedInstanceState)
        // Arguments are acted on only on first creation. After recreation, the restored screens
        // are kept and the deep link is not replayed.
        if (savedInstanceState == null) {
            handleArguments()
        }
        println("onCreate MainTabs")
        // Acts on the screen name that the login flow returns. A missing value reads as "" and,
        // like any unlisted name, does nothing.
        setFragmentResultListener("pro.arora.mobile.sushishef.LoginFlowFragment.REQUEST_KEY") { _, bundle ->
            println("setFragmentResultListener LoginFlowFragment")
            val screen = bundle.getString("pro.arora.mobile.sushishef.LoginFlowFragment.ARG_SCREEN", "")
            when (screen) {
                "login_from_banners" -> {
                    checkLoginBonus()
                }
                "cart" -> openCart()
                "chat" -> activityRouter.navigateTo(NavigationScreens.chatScreen())
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            setupViews()
        }
        with(binding.addressesBlock) {
            notifications.text = chatButtonText()
        }

        // The drawer layout is shown only after its views are wired.
        binding.drawerLayout.visibles()
    }

    /**
     * If there are no arguments, main tabs are opened directly. Otherwise the ids are read as
     * stored, with no mapping of MIN_VALUE back to null.
     */
    private fun handleArguments() {
        val navigation: DeepLinkAction?
        val orderId: Int
        val categoryId: Int
        val productId: Int
        val feedbackBundle: Bundle?
        with(arguments) {
            if (this != null) {
                navigation = DeepLinkAction.fromPushAction(
                    this.getString("pro.arora.mobile.sushishef.extra.NAVIGATION.ACTION", null),
                )
                orderId = this.getInt("pro.arora.mobile.sushishef.extra.NAVIGATION.ORDER_ID")
                categoryId = this.getInt("pro.arora.mobile.sushishef.extra.NAVIGATION.CATEGORY_ID")
                productId = this.getInt("pro.arora.mobile.sushishef.extra.NAVIGATION.PRODUCT_ID")
                feedbackBundle = this.getBundle("pro.arora.mobile.sushishef.extra.NAVIGATION.FEEDBACK_PUSH")
            } else {
                openMainTabs()
                return
            }
        }

        handleNavigation(navigation, orderId, categoryId, productId, feedbackBundle)
    }

    /**
     * Order, chat and feedback actions first reset the drawer's root to main tabs and then push an
     * activity-level screen on top. Category and product actions instead replace the current
     * screen. Actions not listed here do nothing.
     */
    private fun handleNavigation(
        navigation: DeepLinkAction?,
        orderId: Int,
        categoryId: Int,
        productId: Int,
        feedbackBundle: Bundle?,
    ) {
        when (navigation) {
            null -> openMainTabs()
            DeepLinkAction.SCORE_ORDER -> showRatingDialog(orderId)
            DeepLinkAction.SHOW_ORDER -> {
                // The order id is passed on unchanged, including MIN_VALUE when no id was given.
                router.newRootScreen(NavigationScreens.mainTabs())
                activityRouter.navigateTo(
                    NavigationScreens.orderInfo(
                        if (orderId == Int.MIN_VALUE) Int.MIN_VALUE else orderId,
                    ),
                )
            }

            DeepLinkAction.SHOW_CHAT -> {
                router.newRootScreen(NavigationScreens.mainTabs())
                activityRouter.navigateTo(NavigationScreens.chatScreen())
            }
            DeepLinkAction.SHOW_CATEGORY -> {
                // Replaces the top screen with main tabs preset to the category, without resetting
                // the root.
                router.replaceScreen(NavigationScreens.mainTabs(categoryId))
            }

            DeepLinkAction.SHOW_PRODUCT -> router.replaceScreen(NavigationScreens.productScreen(categoryId, productId))
            DeepLinkAction.SHOW_CART -> openCart()
            DeepLinkAction.BONUS_CARD -> checkLoginBonus()
            DeepLinkAction.SHOW_PUSH_FEEDBACK -> handleFeedback(feedbackBundle)
            else -> Unit
        }
    }

    /**
     * A null bundle does nothing. A bundle without the URL key yields "".
     */
    private fun handleFeedback(feedbackBundle: Bundle?) {
        if (feedbackBundle != null) {
            val url = feedbackBundle.getString("pro.arora.mobile.sushishef.extra.FEEDBACK_PUSH.URL", "")
            router.newRootScreen(NavigationScreens.mainTabs())
            activityRouter.navigateTo(NavigationScreens.feedbackScreen(url = url!!))
        }
    }

    /**
     * The root is reset first, then the dialog is shown on the child fragment manager under a
     * fixed tag.
     */
    private fun showRatingDialog(orderId: Int) {
        router.newRootScreen(NavigationScreens.mainTabs())
        RatingOrderRedesignFragment.newInstance(orderId)
            .show(childFragmentManager, "RatingOrderRedesign")
    }


    /**
     * When the drawer is open, it is closed and false is returned. Otherwise the base class
     * decides.
     */
    override fun onBackPressed(): Boolean {
        return if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START, true)
            false
        } else super.onBackPressed()
    }

    /**
     * Hides the login and guest blocks, then shows the user and addresses blocks. Each call sets
     * the click listeners again, replacing the earlier ones.
     */
    private fun bindUser(user: User) {
        binding.loginBlock.root.inVisibles()

        binding.guestBlock.root.inVisibles()

        binding.userBlock.apply {

            // Example: with a null or blank name, the formatted phone takes the name slot and the
            // separate number line is hidden.
            if (user.name.isNullOrBlank()) {
                tvUserName.text = formatPhone(user.phone)
                tvNumber.inVisibles()
            } else {
                tvUserName.text = user.name
                tvNumber.text = formatPhone(user.phone)
                tvNumber.visibles()
            }

            tvUserName.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.profile())
                closeDrawer()
            }

            root.visibles()
        }
        binding.addressesBlock.apply {
            notifications.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.chatScreen())
                closeDrawer()
            }
            tvOrders.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.ordersHistory())
                closeDrawer()
            }
            tvPayments.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.paymentMethods())
                closeDrawer()
            }
            tvAddresses.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.addresses())
                closeDrawer()
            }
            // The pay-cards row appears only when the user has at least one card.
            tvPayCards.isVisible = user.cards.isNotEmpty()
            tvPayCards.setOnClickListener {
                activityRouter.navigateTo(NavigationScreens.payCards())
                closeDrawer()
            }
            root.visibles()
        }
    }

    /**
     * Mirrors bindUser: it hides the user and addresses blocks and shows the login and guest
     * blocks.
     */
    private fun showGuest() {
        binding.userBlock.root.inVisibles()

        binding.addressesBlock.root.inVisibles()

        binding.loginBlock.apply {
            tvLogin.setOnClickListener {
                activityRouter.navigateTo(
                    NavigationScreens.authorization(
                        targetScreen = "login",
                        finishFlow = true,
                        addPhone = false,
                        canonicalName = MainTabsFragment::class.java.canonicalName.orEmpty(),
                    ),
                )
                closeDrawer()
            }
            root.visibles()
        }

        binding.guestBlock.root.visibles()
    }

    /**
     * Builds the component from the application and activity components plus a module for this
     * fragment. It then injects router, holder, appCache and the presenter.
     */
    private fun initComponent() {
        mainTabsComponent = DaggerMainTabsComponent.builder()
            .applicationComponent(applicationComponent)
            .activityComponent(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
        mainTabsComponent!!.inject(this)
    }

    /**
     * The branch order matters. Disabled bonus codes are checked first, so they hide both card
     * views even when the user has points. A null bonusCodes counts as enabled. Example: points
     * "120" with a sum present shows the card info, with the plural chosen for 120. Points "abc"
     * make toIntOrNull return null, which shows registration instead.
     */
    override fun showBonusCard(
        settings: Settings,
        user: User,
    ) {
        binding.userBlock.apply {
            val bonusCodes = settings.bonusCodes
            val cardInfo = user.cardInfo
            val bonusPointsCount = cardInfo?.points?.toIntOrNull()
            val bonusSum = cardInfo?.sum

            when {
                bonusCodes != null && bonusCodes.isEnabled.not() -> {
                    bonusCardRegistration.inVisibles()
                    bonusCardInfo.inVisibles()
                }

                bonusPointsCount == null || bonusSum == null -> {
                    bonusCardInfo.inVisibles()
                    bonusCardRegistration.visibles()
                    bonusCardRegistration.setOnClickListener {
                        // The listener is registered before navigating, so a finished registration
                        // returns to bonusCardInfo(true).
                        activityRouter.setResultListener("REQUEST_KEY_REGISTRATION_BONUS") {
                            activityRouter.backTo(NavigationScreens.bonusCardInfo(true))
                        }
                        activityRouter.navigateTo(NavigationScreens.bonusRegistration())
                        closeDrawer()
                    }
                }

                else -> {
                    bonusCardRegistration.inVisibles()
                    // The sum is converted with toInt before it is put into the count label.
                    tvBonusCount.text = getString(R.string.burger_card_count, bonusSum.toInt().toString())
                    tvBonusPoints.text = resources.getQuantityString(
                        R.plurals.numberOfBonuses,
                        bonusPointsCount,
                        PriceFormatter.formatBonus(bonusPointsCount),
                    )
                    bonusCardInfo.setOnClickListener {
                        activityRouter.navigateTo(NavigationScreens.bonusCardInfo())
                        closeDrawer()
                    }
                    bonusCardInfo.visibles()
                }
            }
        }
    }

    override fun showNavItems(items: List<NavItem>) {
        navItemAdapter.setItems(items)
    }

    /**
     * Pads both footer labels by the navigation-bar inset so they are not drawn under that bar.
     */
    override fun applyInsets() {
        binding.tvCompanyName.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }

        binding.tvCompanyAppVersion.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }
    }

    /**
     * Hands Moxy the injected instance instead of letting it construct one. This relies on
     * initComponent having run before the presenter is requested.
     */
    @ProvidePresenter
    fun createPresenter(): BurgerMenuPresenter {
        return burgerMenuPresenter
    }

    override fun showUser(user: User?) {
        if (user == null) showGuest() else bindUser(user)
    }

    /**
     * The addresses row is hidden whenever the count is not positive.
     */
    override fun showAddressesCount(count: Int) {
        binding.addressesBlock.tvAddresses.isVisible = count > 0
    }

    override fun showNotification(visibility: Boolean) {
        binding.addressesBlock.notifications.setNotificationShowing(visibility)
    }

    /**
     * The error is forwarded to the activity only if it implements BaseView; otherwise it is
     * dropped.
     */
    override fun showError(error: Throwable) {
        (activity as? BaseView)?.showError(error)
    }

    fun openMainTabs() {
        router.newRootScreen(NavigationScreens.mainTabs())
    }

    /**
     * Without a token, opens authorization with target "cart". The "cart" result listener in
     * onCreate then calls this method again. With a token, the cart is pushed on this fragment's
     * router, so it opens inside the drawer container.
     */
    fun openCart() {
        if (appCache.getToken() == null) {
            activityRouter.navigateTo(
                NavigationScreens.authorization(
                    targetScreen = "cart",
                    finishFlow = true,
                    addPhone = false,
                    canonicalName = HomeFragment::class.java.canonicalName.orEmpty(),
                ),
            )
            return
        }
        router.navigateTo(NavigationScreens.cart())
    }

    /** The drawer's content asks: its address icon opens the drawer, the cart and bonus buttons their screens. */
    override fun onChildTarget(target: ParentCallbacks.Target) {
        // Used as a statement, so any target other than these three is ignored.
        when (target) {
            ParentClickTarget -> openDrawer()
            CartClickTarget -> openCart()
            BonusesClickTarget -> checkLoginBonus()
        }
    }

    /**
     * Closes the start-side drawer with animation.
     */
    fun closeDrawer() {
        binding.drawerLayout.closeDrawer(GravityCompat.START, true)
    }

    /**
     * Opens the start-side drawer with animation.
     */
    fun openDrawer() {
        binding.drawerLayout.openDrawer(GravityCompat.START, true)
    }

    /**
     * A missing cached user, bonus card or card number all lead to registration. The same result
     * listener as in showBonusCard returns to bonusCardInfo(true) afterwards. Otherwise the card
     * info screen opens directly.
     */
    fun checkLoginBonus() {
        if (appCache.getUser()?.bonusCard?.number == null) {
            activityRouter.setResultListener("REQUEST_KEY_REGISTRATION_BONUS") {
                activityRouter.backTo(NavigationScreens.bonusCardInfo(true))
            }

            activityRouter.navigateTo(
                NavigationScreens.bonusRegistration(),
            )
        } else {
            activityRouter.navigateTo(NavigationScreens.bonusCardInfo())
        }
    }

    /**
     * Only a touch-down is checked. If it falls outside the focused EditText's global visible
     * rectangle, compared against the raw touch coordinates, the field loses focus and the
     * keyboard is hidden. Touches inside the field and all other actions change nothing.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = requireActivity().currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    KeyboardUtils.hideKeyboard(requireActivity())
                }
            }
        }
    }
}
