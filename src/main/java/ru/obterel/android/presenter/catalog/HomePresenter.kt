/*
 * Runs the home screen. On first attach it loads the catalog, banners, cart, bonus settings and
 * the order to rate once, and it subscribes to the cart, catalog, stop-list and user-state
 * subjects. Cart and catalog reach the view both from direct loads and from subjects, so showCart
 * and showCatalog are the only paths for them. Orders polling follows onViewStarted and
 * onViewPaused, apart from the attach cycle, and onDestroy disposes everything and resets each use
 * case.
 */
package ru.obterel.android.presenter.catalog

import android.content.Context
import bonuses.BonusesModel
import cart.CartSubject
import cart.GetLastObtainedCartUseCase
import cart.StopListSubject
import catalog.CatalogSubject
import catalog.GetBannersUseCase
import catalog.GetHomeCatalogUseCase
import catalogitems.CategoryItem
import catalogmodel.CatalogSection
import catalogmodel.Product
import department.GetDepartmentsUseCase
import entity.Banner
import entity.OrdersPage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import model.Department
import model.Story
import model.User
import models.Cart
import moxy.InjectViewState
import moxy.MvpPresenter
import orders.GetOrdersPageUseCase
import orders.GetScoreOrderInfoUseCase
import orders.OrderSubject
import response.ScoreOrderInfo
import settings.CatalogPreferences
import settings.Settings
import state.UserState
import stoplist.DeliveryPointMapper
import user.UserStateSubject
import usecase.UseCaseCallback
import usecases.SettingsUseCase
import views.CatalogView

/**
 * The home catalog: categories and dishes of the cached city, the banners strip and the cart
 * button, with the cart's address and delivery time, the user's active orders (polled while the
 * screen is started), the order waiting for a rating, the bonuses, and the stop list and catalog
 * the activity's checks hand on. A category or product asked for by the screen's arguments is
 * opened once the catalog is shown.
 */
@InjectViewState
class HomePresenter @Inject constructor(
    context: Context,
    private val getHomeCatalogUseCase: GetHomeCatalogUseCase,
    private val getBannersUseCase: GetBannersUseCase,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val cartSubject: CartSubject,
    private val catalogSubject: CatalogSubject,
    private val stopListSubject: StopListSubject,
    private val userStateSubject: UserStateSubject,
    private val settingsUseCase: SettingsUseCase,
    private val getDepartmentsUseCase: GetDepartmentsUseCase,
    private val getOrdersPageUseCase: GetOrdersPageUseCase,
    private val getScoreOrderInfoUseCase: GetScoreOrderInfoUseCase
) : MvpPresenter<CatalogView>() {
    /**
     * Holds the flags for the what's-new dialog and for the closed bonuses banner.
     */
    private val preferences = CatalogPreferences(context)
    /**
     * Subject subscriptions that live until onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * The orders timer is kept apart because it stops and starts with the view, not with the
     * presenter.
     */
    private var ordersRefresh: Disposable? = null
    /**
     * Used by the first successful loadCatalog and then cleared, so a later reload does not open
     * the target again.
     */
    private var targetCategoryId: Int? = null
    private var targetProductId: Int? = null
    /**
     * Kept so that a story click can give the pager the id of every story.
     */
    private var stories: List<Story> = emptyList()
    /**
     * The last cart from the subject, read by onDeliveryInfoClick.
     */
    private var cart: Cart? = null
    /** The banner shown: the share of an order that bonuses pay and the card's points. */
    private var bonusesBanner: Pair<Int, Int>? = null

    /** Int.MIN_VALUE stands for "not given". */
    fun setInitialTarget(categoryId: Int, productId: Int) {
        // For example, setInitialTarget(12, Int.MIN_VALUE) asks for category 12 and no product.
        targetCategoryId = categoryId.takeIf { it != Int.MIN_VALUE }
        targetProductId = productId.takeIf { it != Int.MIN_VALUE }
    }

    override fun onFirstViewAttach() {
        loadCatalog()
        loadBanners()
        // Subscribing before loadCart lets the cart that loadCart pushes into the subject reach
        // showCart; the load runs only when the subject holds no cart yet.
        disposables.add(cartSubject.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(::showCart))
        if (cartSubject.value == null) loadCart()
        // Catalogs pushed here go through showCatalog but do not use up the pending target.
        disposables.add(catalogSubject.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(::showCatalog))
        disposables.add(stopListSubject.observe().observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewState.showStopList(it.map(DeliveryPointMapper::map)) })
        loadBonuses()
        loadOrderRating()
        // Shown only while the stored flag is unset.
        if (!preferences.isUpdateDialogShown()) viewState.showWhatsNew()
    }

    fun onViewStarted() {
        ordersRefresh?.dispose()
        // The old timer is disposed first, so repeated starts never leave two running. With no
        // initial delay the orders load at once, then every OrderSubject.POLL_SECONDS seconds on
        // the main thread.
        ordersRefresh = Observable.interval(0, OrderSubject.POLL_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe { loadCurrentOrders() }
    }

    fun onViewPaused() {
        // Polling stops until the next onViewStarted.
        ordersRefresh?.dispose()
        getOrdersPageUseCase.reset()
    }

    fun onReloadClick() {
        // Hides the error before the new attempt; if the attempt fails, the error shows again.
        viewState.showConnectionError(false)
        loadCatalog()
    }

    /** A closed modal may have changed the cart's address or time: the cart is read again. */
    fun onModalDismissed() = loadCart()

    fun onDeliveryInfoClick() {
        val cart = cart ?: return
        // Nothing opens without a cart or a delivery type.
        viewState.showDeliveryTimeModal(cart.deliveryType ?: return, cart.deliveryDate, null)
    }

    fun onStoryClick(pageId: Int) {
        // The pager gets the clicked page and every story id, and it opens at that page's index.
        viewState.openStories(pageId, stories.map { it.id }.toIntArray())
    }

    private fun loadCatalog() {
        viewState.showLoading(true)
        getHomeCatalogUseCase.execute(object : UseCaseCallback<GetHomeCatalogUseCase.Result> {
            override fun onSuccess(result: GetHomeCatalogUseCase.Result) {
                showCatalog(result)
                viewState.showLoading(false)
                // The target opens once, after the sections are on screen, and is then dropped.
                if (targetCategoryId != null || targetProductId != null) {
                    viewState.openCatalogPosition(targetCategoryId, targetProductId)
                    targetCategoryId = null
                    targetProductId = null
                }
            }

            override fun onError(error: Throwable) {
                viewState.showLoading(false)
                viewState.showConnectionError(true)
            }
        }, null)
    }

    private fun showCatalog(result: GetHomeCatalogUseCase.Result) {
        // Clears any connection error, since a catalog pushed by the subject can arrive after a
        // failed load.
        viewState.showConnectionError(false)
        viewState.showCategories(result.categories)
        viewState.showCatalog(sections(result))
    }

    /** Each category that has dishes: its header, then its dishes in the backend's order. */
    private fun sections(result: GetHomeCatalogUseCase.Result): List<CatalogSection> =
        result.categories.flatMap { category ->
            val products = result.catalog.products.filter { it.categoryId == category.id }
                .map { Product(it.id, it.categoryId, it.name, it.price, it.weight) }
            // For example, a category Soups with two dishes and a category Drinks with none give
            // [Soups header, dish, dish], and Drinks is left out; categories keep the order of
            // result.categories.
            if (products.isEmpty()) emptyList() else listOf(CategoryItem(category.id, category.name)) + products
        }

    private fun loadBanners() {
        getBannersUseCase.execute(object : UseCaseCallback<List<Banner>> {
            override fun onSuccess(result: List<Banner>) {
                // A missing title becomes an empty string.
                stories = result.map { Story(it.id, it.title.orEmpty()) }
                viewState.showStories(stories)
            }

            override fun onError(error: Throwable) {
                // A failed load shows an empty strip.
                viewState.showStories(emptyList())
            }
        }, null)
    }

    private fun loadCart() {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            // The cart goes through the subject, so every subscriber, showCart included, sees it;
            // on error the old cart stays.
            override fun onSuccess(result: Cart) = cartSubject.onNext(result)

            override fun onError(error: Throwable) {}
        }, null)
    }

    /** The cart, and once it has a way to get the order, when it comes and its address or pickup point. */
    private fun showCart(cart: Cart) {
        this.cart = cart
        viewState.showCart(cart)
        // With no delivery type the method stops here, and neither an address nor a pickup point
        // is shown. A delivery address takes priority, and the department is looked up only when
        // there is none.
        viewState.showDeliveryInfo(cart.deliveryType ?: return, cart.deliveryDate, null)
        cart.deliveryAddress?.let { viewState.showAddress(it.street.orEmpty(), it.house.orEmpty()) }
            ?: cart.departmentId?.let(::showDepartment)
    }

    private fun showDepartment(departmentId: Int) {
        getDepartmentsUseCase.execute(object : UseCaseCallback<List<Department>> {
            override fun onSuccess(result: List<Department>) {
                // Looks up the department by id in the whole list, so an unknown id shows nothing;
                // the house part stays empty.
                result.firstOrNull { it.id == departmentId }?.let { viewState.showAddress(it.address.orEmpty(), "") }
            }

            override fun onError(error: Throwable) {}
        }, null)
    }

    private fun loadCurrentOrders() {
        getOrdersPageUseCase.execute(object : UseCaseCallback<OrdersPage> {
            // Reads page 0 and shows only the active orders; on error the last list stays.
            override fun onSuccess(result: OrdersPage) = viewState.submitCurrentOrders(result.orders.filter { it.isActive })

            override fun onError(error: Throwable) {}
        }, 0)
    }

    private fun loadOrderRating() {
        getScoreOrderInfoUseCase.execute(object : UseCaseCallback<ScoreOrderInfo> {
            override fun onSuccess(result: ScoreOrderInfo) {
                // Nothing is shown when no order is waiting for a rating.
                result.order?.let(viewState::showOrderRating)
            }

            override fun onError(error: Throwable) {}
        }, null)
    }

    /** The bonus program's settings with each user state: the header's bonuses, and the banner the user did not close. */
    private fun loadBonuses() {
        settingsUseCase.execute(object : UseCaseCallback<Settings> {
            override fun onSuccess(result: Settings) {
                // Each user-state emission redraws the bonuses using the settings read once; any
                // state other than Authorized counts as no user.
                disposables.add(userStateSubject.subscribe { showBonuses(result, (it as? UserState.Authorized)?.user) })
            }

            override fun onError(error: Throwable) {}
        }, null)
    }

    private fun showBonuses(settings: Settings, user: User?) {
        // Without bonus settings nothing is shown.
        val bonusCodes = settings.bonusCodes ?: return
        val card = user?.cardInfo
        viewState.showBonuses(BonusesModel(bonusCodes.isEnabled, card != null, card?.points))
        // A non-null bonusesBanner also marks the banner as already shown by this presenter. A
        // null percent gives 0, and points that do not parse as an Int give 0: "350" gives 350,
        // but "35.5" gives 0.
        if (bonusCodes.isEnabled && card != null && bonusesBanner == null && !preferences.isBonusesBannerClosed()) {
            bonusesBanner = Pair(bonusCodes.percent ?: 0, card.points?.toIntOrNull() ?: 0)
            viewState.showBonusesBanner(bonusCodes.percent ?: 0, card.points?.toIntOrNull() ?: 0)
        }
    }

    /** A home view goes with the banner (a registration passes home on its way to the card): the next view shows it, unless closed. */
    override fun destroyView(view: CatalogView) {
        super.destroyView(view)
        // Nothing is shown if the banner never appeared; the closed flag is read again because the
        // user may have closed the banner in the meantime.
        val (percent, points) = bonusesBanner ?: return
        if (!preferences.isBonusesBannerClosed()) viewState.showBonusesBanner(percent, points)
    }

    override fun onDestroy() {
        // Stops the subscriptions and the timer, then resets every use case this presenter calls.
        disposables.dispose()
        ordersRefresh?.dispose()
        getHomeCatalogUseCase.reset()
        getBannersUseCase.reset()
        getLastObtainedCartUseCase.reset()
        settingsUseCase.reset()
        getDepartmentsUseCase.reset()
        getOrdersPageUseCase.reset()
        getScoreOrderInfoUseCase.reset()
    }
}
