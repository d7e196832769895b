/*
 * Contracts and view states for the promo stories and their pager. A returning view gets back the
 * story set, the current banner, the loading and error flags, and the pager's page list, while
 * preloading, navigation and scrolling fire once.
 */
package views

import model.BannerImageState
import model.BannerModel
import moxy.MvpView
import mvp.CommandViewState
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** A promo page: its stories one at a time. */
interface BannerView : MvpView {
    /**
     * Add-to-end-single: a later set of stories replaces the earlier one in the replay.
     */
    fun setupStories(pageId: Int, bannerModels: List<BannerModel>)
    /**
     * One-execution, so a recreated view does not preload the same images again.
     */
    fun preloadImages(bannerModels: List<BannerModel>)
    /**
     * Only the last banner is kept, so a recreated view resumes on the current story and its image
     * state.
     */
    fun showBanner(bannerModel: BannerModel, position: Int, status: BannerImageState.Status)
    fun openBannerTarget(bannerModel: BannerModel)
    /**
     * Each flag has its own tag, so the last value of each is replayed on its own.
     */
    fun showLoading(value: Boolean)
    fun showError(value: Boolean)
    /**
     * Navigation calls are one-execution: a recreated view does not open the screen twice.
     */
    fun openRegistration()
    fun openLogin()
    fun openBonusCard()

    /** The stories of this page are over: the pager moves to the next page (or closes). */
    fun showNextPage()

    /** Back from the first story: the pager moves to the previous page (or closes). */
    fun showPreviousPage()
    fun close()
}

class BannerViewState : CommandViewState<BannerView>(), BannerView {
    override fun setupStories(pageId: Int, bannerModels: List<BannerModel>) =
        command("setupStories", AddToEndSingleStrategy) { it.setupStories(pageId, bannerModels) }
    override fun preloadImages(bannerModels: List<BannerModel>) =
        command("preloadImages", OneExecutionStrategy) { it.preloadImages(bannerModels) }
    override fun showBanner(bannerModel: BannerModel, position: Int, status: BannerImageState.Status) =
        command("showBanner", AddToEndSingleStrategy) { it.showBanner(bannerModel, position, status) }
    override fun openBannerTarget(bannerModel: BannerModel) =
        command("openBannerTarget", OneExecutionStrategy) { it.openBannerTarget(bannerModel) }
    override fun showLoading(value: Boolean) = command("showLoading", AddToEndSingleStrategy) { it.showLoading(value) }
    override fun showError(value: Boolean) = command("showError", AddToEndSingleStrategy) { it.showError(value) }
    override fun openRegistration() = command("openRegistration", OneExecutionStrategy) { it.openRegistration() }
    override fun openLogin() = command("openLogin", OneExecutionStrategy) { it.openLogin() }
    override fun openBonusCard() = command("openBonusCard", OneExecutionStrategy) { it.openBonusCard() }
    /**
     * Page moves are one-execution, so a recreated view does not skip a page twice.
     */
    override fun showNextPage() = command("showNextPage", OneExecutionStrategy) { it.showNextPage() }
    override fun showPreviousPage() = command("showPreviousPage", OneExecutionStrategy) { it.showPreviousPage() }
    override fun close() = command("close", OneExecutionStrategy) { it.close() }
}

/** The pager of promo pages. */
interface BannerPagerView : MvpView {
    /**
     * The page ids are replayed to a recreated pager, and the last list wins.
     */
    fun setPages(pageIdArray: IntArray)
    /**
     * One-execution: a recreated pager is not scrolled again.
     */
    fun scrollToPage(startIdx: Int, smoothScroll: Boolean)
}

class BannerPagerViewState : CommandViewState<BannerPagerView>(), BannerPagerView {
    override fun setPages(pageIdArray: IntArray) = command("setPages", AddToEndSingleStrategy) { it.setPages(pageIdArray) }
    override fun scrollToPage(startIdx: Int, smoothScroll: Boolean) =
        command("scrollToPage", OneExecutionStrategy) { it.scrollToPage(startIdx, smoothScroll) }
}
