/*
 * Drives two Moxy story screens. BannerNewPresenter loads the banners of one promo page and keeps
 * the selected index. For each banner it decides whether the image is still loading, using load
 * results that the view reports by URL. Next and previous move within the page and hand over to
 * the pager at either end. BannersPagerPresenter gives the pager its page ids and the index to
 * start at, and each ViewStateProvider supplies the view state that holds the commands for its
 * view.
 */
package ru.obterel.android.presenter.banners

import catalog.GetPromoPageUseCase
import entity.Banner
import javax.inject.Inject
import model.BannerImageState
import model.BannerModel
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import ru.obterel.android.data.cache.AppCache
import usecase.UseCaseCallback
import views.BannerPagerView
import views.BannerPagerViewState
import views.BannerView
import views.BannerViewState

/** One promo page: loads its stories and shows them one at a time once each image has loaded. */
@InjectViewState
class BannerNewPresenter @Inject constructor(
    private val getPromoPage: GetPromoPageUseCase,
    private val cache: AppCache
) : MvpPresenter<BannerView>() {
    /**
     * Int.MIN_VALUE until setPageId runs; setPageId has to come before the first attach, since the
     * load and setupStories both read this value.
     */
    private var pageId = Int.MIN_VALUE
    private var banners: List<BannerModel> = emptyList()
    private var current = 0
    /**
     * The last reported load status for each image URL; banners that share a URL also share one
     * entry.
     */
    private val imageStates = mutableMapOf<String, BannerImageState>()

    fun setPageId(pageId: Int) {
        this.pageId = pageId
    }

    override fun onFirstViewAttach() {
        viewState.showLoading(true)
        getPromoPage.execute(object : UseCaseCallback<List<Banner>> {
            override fun onSuccess(result: List<Banner>) {
                banners = result.map(BannerModel::from)
                viewState.setupStories(pageId, banners)
                viewState.preloadImages(banners)
                // Shows the banner at the kept index, which is 0 on the first load.
                selectBanner(current)
            }

            override fun onError(error: Throwable) {
                viewState.showLoading(false)
                viewState.showError(true)
            }
        }, pageId)
    }

    fun selectBanner(position: Int) {
        val banner = banners.getOrNull(position) ?: return
        current = position
        // A banner with no URL or a blank one counts as loaded, and a URL with nothing reported
        // yet counts as loading. So a new URL stays LOADING until onImageLoadStatusChanged records
        // a status for it.
        val status = banner.imageUrl?.takeIf { it.isNotBlank() }
            ?.let { imageStates[it]?.status ?: BannerImageState.Status.LOADING }
            ?: BannerImageState.Status.SUCCESS
        viewState.showBanner(banner, position, status)
    }

    fun onImageLoadStatusChanged(bannerId: Int, url: String, status: BannerImageState.Status) {
        imageStates[url] = BannerImageState(status)
        // Redraws only when the reported URL belongs to the banner on screen; other banners pick
        // up their status when they are selected.
        if (banners.getOrNull(current)?.imageUrl == url) selectBanner(current)
    }

    fun onNext() {
        // From the last banner of a page, for example index 4 of 5, the pager moves to the next
        // page instead.
        if (current + 1 < banners.size) selectBanner(current + 1) else viewState.showNextPage()
    }

    fun onPrevious() {
        // At index 0 the pager goes back to the previous page.
        if (current > 0) selectBanner(current - 1) else viewState.showPreviousPage()
    }

    fun onStoryTimerFinished() = onNext()

    fun onStoryComplete() = viewState.showNextPage()

    fun onCloseClick() = viewState.close()

    fun onAboutClick() {
        banners.getOrNull(current)?.let { viewState.openBannerTarget(it) }
    }

    /** Guests log in first; a user without a card registers one; others see their card. */
    fun onBonusCardClick() {
        val user = cache.getUser()
        when {
            cache.getToken().isNullOrEmpty() || user == null -> viewState.openLogin()
            user.bonusCard == null && user.bonusCardNumber == null -> viewState.openRegistration()
            else -> viewState.openBonusCard()
        }
    }
}

class `BannerNewPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Gives each provided presenter a fresh BannerViewState, which holds the commands sent to the
     * view.
     */
    override fun getViewState(): MvpViewState<out MvpView> = BannerViewState()
}

/** The pager of promo pages, opened at one of them. */
@InjectViewState
class BannersPagerPresenter @Inject constructor() : MvpPresenter<BannerPagerView>() {
    private var pageId = Int.MIN_VALUE
    private var pageIdArray = intArrayOf()

    fun setup(pageId: Int, pageIdArray: IntArray) {
        this.pageId = pageId
        this.pageIdArray = pageIdArray
    }

    override fun onFirstViewAttach() {
        viewState.setPages(pageIdArray)
        // indexOf returns -1 for an id that is not in the array, and coerceAtLeast turns that into
        // the first page; the scroll is not animated.
        viewState.scrollToPage(pageIdArray.indexOf(pageId).coerceAtLeast(0), false)
    }
}

class `BannersPagerPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = BannerPagerViewState()
}
