/*
 * Shows a set of banner pages in a ViewPager2 and lets the Moxy presenter drive it through the
 * BannerPagerView methods: setPages installs the adapter, scrollToPage jumps to an index, and the
 * next/previous methods step through pages or leave the screen at either end. The starting page id
 * and the page id array travel in the fragment arguments, and createPresenter hands them to the
 * injected presenter. A page change callback registered on each view creation pauses and resumes
 * stories on the current BannerFragment as scrolling starts and stops.
 */
package ru.obterel.android.view.fragment.banners

import base.BaseScreenFragment
import base.viewBinding
import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import androidx.viewpager2.widget.ViewPager2.PageTransformer
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentBannerPagerBinding
import ru.obterel.android.presenter.banners.BannersPagerPresenter
import di.BannerComponent
import navigation.Router
import views.BannerPagerView

class BannerPagerFragment :
    BaseScreenFragment(),
    BannerPagerView,
    BannerFragment.ParentCallbacks {

    @Inject
    override lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: BannersPagerPresenter

    /**
     * Assigned in onViewCreated. The binding's onDestroyView hook reads it, so it must be set
     * before the view is destroyed.
     */
    private lateinit var pageChangeCallback: OnPageChangeCallback

    override fun getLayoutRes() = R.layout.fragment_banner_pager

    // Unregisters the page change callback when the view binding is released
    private val binding by viewBinding(FragmentBannerPagerBinding::bind, onDestroyView = { binding ->
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    })

    override fun requestClose() {
        router.exit()
    }

    override fun scrollToPage(startIdx: Int, smoothScroll: Boolean) {
        binding.viewPager.setCurrentItem(startIdx, smoothScroll)
    }

    override fun setPages(pageIdArray: IntArray) {
        binding.viewPager.adapter = BannersAdapter(this, pageIdArray)
    }

    /**
     * Picks the transformer from the layout direction at the moment the view is created.
     */
    private fun createPageTransformer(): PageTransformer {
        return if (requireContext().resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            RtlPageTransformer()
        } else {
            LtrPageTransformer()
        }
    }

    /**
     * Needs setPages to have run first, because the adapter is read with !!. With 3 pages and
     * current item 2, nextIndex is 3, which equals itemCount, so the screen exits instead of
     * moving.
     */
    override fun showNextPage() {
        val nextIndex = binding.viewPager.currentItem + 1
        if (nextIndex == binding.viewPager.adapter!!.itemCount) {
            router.exit()
        } else {
            binding.viewPager.currentItem = nextIndex
        }
    }

    /**
     * At item 0, prevItem is -1, so the screen exits rather than moving before the first page.
     */
    override fun showPreviousPage() {
        val prevItem = binding.viewPager.currentItem - 1
        if (prevItem < 0) {
            router.exit()
        } else {
            binding.viewPager.currentItem = prevItem
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Router and presenter are injected before super.onCreate, because createPresenter reads
        // the injected presenter.
        component(BannerComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewPager.setPageTransformer(createPageTransformer())
        pageChangeCallback = object : OnPageChangeCallback() {
            // Starts at -1, so the first selection always resets stories. A repeated callback for
            // the same position is ignored.
            private var lastPosition: Int = -1
            override fun onPageSelected(position: Int) {
                // Null when the located page is not a BannerFragment, and then the safe calls do
                // nothing.
                val fragment = PageFragmentLocator.find(binding.viewPager, childFragmentManager) as? BannerFragment
                if (lastPosition != position) {
                    lastPosition = position
                    fragment?.resetStories()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                val fragment = PageFragmentLocator.find(binding.viewPager, childFragmentManager) as? BannerFragment
                // Dragging and settling both pause the current page's stories, and only idle
                // resumes them.
                when (state) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        // Scrolling settled, resume stories
                        fragment?.resumeStories()
                    }

                    ViewPager2.SCROLL_STATE_SETTLING -> {
                        fragment?.pauseStories()
                    }

                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        // Stop animation
                        fragment?.pauseStories()
                    }

                    else -> {}
                }
            }
        }
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
    }

    @ProvidePresenter
    fun createPresenter(): BannersPagerPresenter {
        val args = requireArguments()
        // Int.MIN_VALUE and an empty array are the fallbacks when newInstance stored no arguments.
        val pageId = args.getInt(
            "pro.arora.mobile.sushishef.extra.PROMO_PAGE",
            Int.MIN_VALUE,
        )
        val pageIdArray = (args.getIntArray("pro.arora.mobile.sushishef.extra.PROMO_PAGE_ARRAY") ?: intArrayOf())
        presenter.setup(
            pageId,
            pageIdArray,
        )
        return presenter
    }

    companion object Factory {

        fun newInstance(pageId: Int?, pageIdArray: IntArray?): BannerPagerFragment = BannerPagerFragment().apply {
            arguments = Bundle().apply {
                // Both keys are written only when both values are non-null. For example,
                // newInstance(5, null) leaves the bundle empty, and the presenter then gets
                // Int.MIN_VALUE and an empty array.
                if (pageId != null && pageIdArray != null) {
                    putInt("pro.arora.mobile.sushishef.extra.PROMO_PAGE", pageId)
                    putIntArray("pro.arora.mobile.sushishef.extra.PROMO_PAGE_ARRAY", pageIdArray)
                }
            }
        }
    }
}
