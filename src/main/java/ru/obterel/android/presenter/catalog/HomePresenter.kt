package ru.obterel.android.presenter.catalog

import cart.CartSubject
import cart.GetLastObtainedCartUseCase
import catalog.GetBannersUseCase
import catalog.GetHomeCatalogUseCase
import catalogitems.CategoryItem
import catalogmodel.CatalogSection
import catalogmodel.Product
import entity.Banner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import model.Store
import models.Cart
import moxy.InjectViewState
import moxy.MvpPresenter
import ru.obterel.android.data.cache.AppCache
import usecase.UseCaseCallback
import views.CatalogView

/**
 * The home catalog: categories and dishes of the cached city, the banners strip and the cart
 * button. A category or product asked for by the screen's arguments is opened once the catalog
 * is shown.
 */
@InjectViewState
class HomePresenter @Inject constructor(
    private val appCache: AppCache,
    private val getHomeCatalogUseCase: GetHomeCatalogUseCase,
    private val getBannersUseCase: GetBannersUseCase,
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase,
    private val cartSubject: CartSubject
) : MvpPresenter<CatalogView>() {
    private val disposables = CompositeDisposable()
    private var targetCategoryId: Int? = null
    private var targetProductId: Int? = null
    private var stories: List<Store> = emptyList()

    /** Int.MIN_VALUE stands for "not given". */
    fun setInitialTarget(categoryId: Int, productId: Int) {
        targetCategoryId = categoryId.takeIf { it != Int.MIN_VALUE }
        targetProductId = productId.takeIf { it != Int.MIN_VALUE }
    }

    override fun onFirstViewAttach() {
        loadCatalog()
        loadBanners()
        disposables.add(cartSubject.observe().observeOn(AndroidSchedulers.mainThread()).subscribe { viewState.showCart(it) })
        if (cartSubject.value == null) loadCart()
        appCache.cartAddress?.let { viewState.showAddress(it.street.orEmpty(), it.house.orEmpty()) }
    }

    fun onViewStarted() {}

    fun onViewPaused() {}

    fun onReloadClick() {
        viewState.showConnectionError(false)
        loadCatalog()
    }

    fun onModalDismissed() {}

    fun onDeliveryInfoClick() {}

    fun onStoryClick(pageId: Int) {
        viewState.openStories(pageId, stories.map { it.id }.toIntArray())
    }

    private fun loadCatalog() {
        viewState.showLoading(true)
        getHomeCatalogUseCase.execute(object : UseCaseCallback<GetHomeCatalogUseCase.Result> {
            override fun onSuccess(result: GetHomeCatalogUseCase.Result) {
                viewState.showConnectionError(false)
                viewState.showCategories(result.categories)
                viewState.showCatalog(sections(result))
                viewState.showLoading(false)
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

    /** Each category that has dishes: its header, then its dishes in the backend's order. */
    private fun sections(result: GetHomeCatalogUseCase.Result): List<CatalogSection> =
        result.categories.flatMap { category ->
            val products = result.catalog.products.filter { it.categoryId == category.id }
                .map { Product(it.id, it.categoryId, it.name, it.price, it.weight) }
            if (products.isEmpty()) emptyList() else listOf(CategoryItem(category.id, category.name)) + products
        }

    private fun loadBanners() {
        getBannersUseCase.execute(object : UseCaseCallback<List<Banner>> {
            override fun onSuccess(result: List<Banner>) {
                stories = result.map { Store(it.id, it.title.orEmpty()) }
                viewState.showStories(stories)
            }

            override fun onError(error: Throwable) {
                viewState.showStories(emptyList())
            }
        }, null)
    }

    private fun loadCart() {
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) = cartSubject.onNext(result)

            override fun onError(error: Throwable) {}
        }, null)
    }

    override fun onDestroy() {
        disposables.dispose()
        getHomeCatalogUseCase.reset()
        getBannersUseCase.reset()
        getLastObtainedCartUseCase.reset()
    }
}
