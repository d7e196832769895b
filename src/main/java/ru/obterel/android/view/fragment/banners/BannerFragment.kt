/*
 * Shows one page of banners as timed stories: a Moxy presenter decides which banner is current,
 * and this view draws it, runs the story progress bar and turns taps into presenter calls. The
 * presenter comes from Dagger and gets its page id in createPresenter from the fragment arguments.
 * The presenter calls preloadImages with the banners; Glide preloads each image URL and reports
 * LOADING, FAILED or SUCCESS back. The presenter then calls showBanner with that status. Leaving
 * the banners goes through appRouter, or through a parent fragment that implements
 * ParentCallbacks.
 */
package ru.obterel.android.view.fragment.banners

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isVisible
import base.BaseFragment
import base.viewBinding
import ru.obterel.android.databinding.FragmentBannerBinding
import di.FragmentComponent
import dev.chrisbanes.insetter.applyInsetter
import java.util.Date
import javax.inject.Inject
import model.BannerImageState
import model.BannerModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.AppRouter
import ru.obterel.android.MainActivity
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.banners.BannerNewPresenter
import ru.obterel.android.view.component.stories.StoriesProgressView
import ru.obterel.android.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import utils.withMainFragment
import views.BannerView

/**
 * Implements BannerView, so the presenter drives every screen change through the overrides below.
 */
class BannerFragment : BaseFragment(), BannerView {

    private val binding: FragmentBannerBinding by viewBinding(FragmentBannerBinding::bind)

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * The same injected instance is handed to Moxy by createPresenter, so it must exist before
     * Moxy asks for it.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: BannerNewPresenter

    /**
     * Stays null when the parent fragment does not implement ParentCallbacks; showNextPage,
     * showPreviousPage and close then do nothing.
     */
    private var parentCallbacks: ParentCallbacks? = null

    interface ParentCallbacks {
        fun requestClose()
        fun showNextPage()
        fun showPreviousPage()
    }

    override val layoutId get() =
        R.layout.fragment_banner

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the fields are set when presenter creation
        // reaches createPresenter.
        component(FragmentComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        parentCallbacks = parentFragment as? ParentCallbacks
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.closeButton.setOnClickListener { onCloseClick(it) }

        binding.storiesView.setStoriesListener(object : StoriesProgressView.Listener {
            override fun onNext() {
                // Fires when one story's timer runs out; the presenter chooses what comes next.
                presenter.onStoryTimerFinished()
            }

            override fun onPrev() {
            }

            override fun onComplete() {
                // Fires when the progress view has run through all its stories.
                presenter.onStoryComplete()
            }
        })

        setupTouchListener()
        applyInsets()
    }

    override fun onDestroyView() {
        // Releases the progress view before the view hierarchy is torn down.
        binding.storiesView.release()
        super.onDestroyView()
    }

    /**
     * Uses the screen width, not the view width, and integer division: on a 1080 px screen the
     * split is at 540, so x = 700 means "next" in left-to-right layouts and "previous" in
     * right-to-left ones.
     */
    private fun isTapOnNextHalf(pointX: Float) =
        if (binding.root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            pointX < resources.displayMetrics.widthPixels / 2
        } else {
            pointX > resources.displayMetrics.widthPixels / 2
        }

    private fun onCloseClick(view: View) {
        presenter.onCloseClick()
    }

    private fun onAboutClick(view: View) {
        presenter.onAboutClick()
    }

    override fun applyInsets() {
        binding.storiesProgressLayout.applyInsetter {
            type(statusBars = true) {
                padding(top = true)
            }
        }

        binding.btnAbout.applyInsetter {
            type(navigationBars = true) {
                padding(bottom = true)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        // Each press pauses the stories; on release, a short still tap changes banners and any
        // other gesture resumes them.
        binding.bannerImage.setOnTouchListener(object : View.OnTouchListener {
            // Gesture state kept between events of one touch; it is overwritten on every
            // ACTION_DOWN.
            private var pressTime: Long? = null
            private var initialX: Float = -1f
            private var initialY: Float = -1f
            private val tapSlopPx = 50

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        pressTime = Date().time
                        initialX = event.x
                        initialY = event.y
                        binding.storiesView.pause()
                        // Returning true on DOWN is what makes the view receive the matching UP.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // Bounds are strict: with initialX 100, releasing at x 149 counts as a
                        // tap, at x 150 it does not.
                        val isMovementInsideSlopX = (initialX + tapSlopPx) > event.x && (initialX - tapSlopPx < event.x)
                        val isMovementInsideSlopY = (initialY + tapSlopPx) > event.y && (initialY - tapSlopPx < event.y)

                        // a short tap switches banners, anything else resumes the stories
                        if (isMovementInsideSlopX
                            && isMovementInsideSlopY
                            && (Date().time - (pressTime ?: 0L)) < 1000
                            ) {
                                // The side is chosen from where the finger went down, not where it
                                // lifted.
                                val isTapOnNextHalf = isTapOnNextHalf(initialX)
                                if (isTapOnNextHalf) presenter.onNext() else presenter.onPrevious()
                        } else {
                            binding.storiesView.resume()
                        }

                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        binding.storiesView.pause()
                        // Returning false leaves the move unconsumed; the stories stay paused
                        // until UP.
                        return false
                    }
                }

                return true
            }
        })
    }

    @ProvidePresenter
    fun createPresenter(): BannerNewPresenter {
        // Int.MIN_VALUE is passed on when the fragment was built without newInstance.
        val pageId = requireArguments().getInt("arg_page_id", Int.MIN_VALUE)
        presenter.setPageId(pageId)
        return presenter
    }

    fun pauseStories() {
        binding.storiesView.pause()
    }

    fun resumeStories() {
        binding.storiesView.resume()
    }

    fun resetStories() {
        // Restarting means asking the presenter to select the first banner again, not resetting
        // the progress view directly.
        presenter.selectBanner(0)
    }

    /**
     * Closes the banners first. It then registers a listener on the main fragment's tab router for
     * the registration result key, so the bonus card screen replaces the tab once registration
     * reports back. Last, it opens registration.
     */
    override fun openRegistration() {
        appRouter.exit()
        withMainFragment {
            tabsRouter.setResultListener("REQUEST_KEY_REGISTRATION_BONUS") {
                tabsRouter.replaceScreen(NavigationScreens.bonusCardInfo(true))
            }
        }
        appRouter.navigateTo(NavigationScreens.bonusRegistration())
    }

    override fun openLogin() {
        appRouter.exit()
        // Leaves the banners, then opens login with a source tag naming this screen.
        appRouter.navigateTo(NavigationScreens.loginScreen("login_from_banners", true, false))
    }

    override fun openBonusCard() {
        appRouter.exit()
        appRouter.navigateTo(NavigationScreens.bonusCardInfo(false))
    }

    /**
     * Blank URLs are skipped and duplicates are dropped, so each URL is fetched once. The status
     * for a shared URL is reported only under the id of the first banner that uses it.
     */
    override fun preloadImages(bannerModels: List<BannerModel>) {
        bannerModels
            .filter { !it.imageUrl.isNullOrBlank() }
            .distinctBy { it.imageUrl }
            .forEach { bannerModel ->
                val url = bannerModel.imageUrl!!
                presenter.onImageLoadStatusChanged(bannerModel.id, url, BannerImageState.Status.LOADING)

                // Both listener methods return false, so Glide still handles the result itself;
                // the callbacks only pass the status on.
                GlideApp.with(requireContext())
                    .load(url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            presenter.onImageLoadStatusChanged(bannerModel.id, url, BannerImageState.Status.FAILED)
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            presenter.onImageLoadStatusChanged(bannerModel.id, url, BannerImageState.Status.SUCCESS)
                            return false
                        }
                    })
                    .preload(binding.bannerImage.width, binding.bannerImage.height)
            }
    }

    override fun showBanner(bannerModel: BannerModel, position: Int, status: BannerImageState.Status) {
        binding.bannerImage.contentDescription = bannerModel.title
        if (bannerModel.backgroundColor != null) {
            // "#RRGGBB" turned into an opaque color
            val bgColor = bannerModel.backgroundColor.substring(1).toInt(16) - 0x1000000
            binding.bannerImage.setBackgroundColor(bgColor)
        }

        binding.btnAbout.setEndIconViewDrawable(when {
            // Only PAGE banners open an outside link, so only they get the external-link icon.
            bannerModel.type == BannerModel.Type.PAGE -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_external_link)
            else -> null
        })

        binding.btnAbout.setOnClickListener { onAboutClick(it) }

        // Both indicators are cleared first, so only the one matching the current status is left
        // visible.
        showLoading(false)
        showError(false)
        when (status) {
            BannerImageState.Status.LOADING -> {
                showLoading(true)
                pauseStories()
            }
            BannerImageState.Status.FAILED -> {
                showError(true)
                pauseStories()
            }
            BannerImageState.Status.SUCCESS -> {
                // The progress bar moves to this banner only once its image has loaded; LOADING
                // and FAILED keep the stories paused instead.
                binding.storiesView.setCurrent(position)

                if (bannerModel.imageUrl != null) {
                    val bannerImageRequest = GlideApp.with(binding.bannerImage)
                        .load(bannerModel.imageUrl)
                        .run {
                            // "contain" shows the whole image letterboxed; any other value or null
                            // fills the view and crops.
                            if (bannerModel.imageScale != null && bannerModel.imageScale == "contain") {
                                fitCenter()
                            } else {
                                centerCrop()
                            }
                        }

                    bannerImageRequest.into(binding.bannerImage)
                }
            }
        }

        // Banners with no target hide the about button, so onAboutClick cannot fire for them.
        binding.btnAbout.isVisible = bannerModel.type != BannerModel.Type.UNDEFINED
    }

    override fun openBannerTarget(bannerModel: BannerModel) {
        if (bannerModel.type == BannerModel.Type.UNDEFINED) return

        when (bannerModel.type) {
            // A null or blank link does nothing. Otherwise the URL opens in an outside app as a
            // separate document that stays out of history.
            BannerModel.Type.PAGE -> bannerModel.link
                ?.takeIf { it.isNotBlank() }
                ?.let { link ->
                    val intent = Intent(Intent.ACTION_VIEW, link.toUri())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    requireContext().startActivity(intent)
                }

            // Category and product targets go through the app's deep-link screen with the banner's
            // target id; products also pass the extra value.
            BannerModel.Type.CATEGORY -> appRouter.navigateTo(
                NavigationScreens.deepLinkScreen(
                    deeplinkAction = MainActivity.DeepLinkAction.SHOW_CATEGORY,
                    deeplinkValue = bannerModel.targetId
                )
            )

            BannerModel.Type.PRODUCT -> appRouter.navigateTo(
                NavigationScreens.deepLinkScreen(
                    deeplinkAction = MainActivity.DeepLinkAction.SHOW_PRODUCT,
                    deeplinkValue = bannerModel.targetId,
                    deeplinkExtra = bannerModel.extra
                )
            )

            // Bonus card handling is left to the presenter, which answers through
            // openRegistration, openLogin or openBonusCard.
            BannerModel.Type.BONUS_CARD -> presenter.onBonusCardClick()

            else -> {  }
        }
    }

    override fun showLoading(value: Boolean) {
        binding.progressBar.isVisible = value
    }

    override fun showError(value: Boolean) {
        binding.errorView.root.isVisible = value
    }

    override fun setupStories(pageId: Int, bannerModels: List<BannerModel>) {
        // One progress segment per banner, each running 10 seconds.
        binding.storiesView.setStoriesCount(bannerModels.size)
        binding.storiesView.setStoryDuration(10000L)
    }

    override fun showNextPage() {
        // Page changes and closing belong to the parent container; this fragment only forwards
        // them.
        parentCallbacks?.showNextPage()
    }

    override fun showPreviousPage() {
        parentCallbacks?.showPreviousPage()
    }

    override fun close() {
        parentCallbacks?.requestClose()
    }

    companion object {
        fun newInstance(pageId: Int) =
            BannerFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one read in createPresenter, or the presenter gets
                    // Int.MIN_VALUE.
                    putInt("arg_page_id", pageId)
                }
            }
    }

}
