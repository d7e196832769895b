/*
 * Shows the user's order history as the passive view of a Moxy presenter, in a RecyclerView inside
 * a NestedScrollView. Dependencies are injected in onCreate before super runs. The presenter then
 * pushes state through the view callbacks: orders, the empty state, errors, banners and removals.
 * The fragment sends user actions back to the presenter or a router: adapter events, retry,
 * scroll-to-bottom paging and results from child dialogs. A shimmer runs while loading and is
 * hidden for good once orders, the empty state or an error arrive.
 */
package ru.obterel.android.view.fragment

import contract.OrdersHistoryView
import navigation.Router
import adapters.OrdersHistoryAdapter
import dev.chrisbanes.insetter.applyInsetter
import base.BaseScreenFragment
import base.viewBinding
import entity.Order
import decoration.RowDecoration
import decoration.SpacingDecoration
import dialogs.RepeatOrderDialog
import android.os.Bundle
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.presenter.OrdersHistoryPresenter
import ru.obterel.android.view.dialog.StopListNewDialog
import ru.obterel.android.databinding.FragmentOrdersHistoryBinding
import di.MainScreensComponent
import analytics.Analytics
import analytics.AnalyticsEvent
import ui.ViewUtils
import stoplist.DeliveryPointItem
import javax.inject.Inject
import android.widget.Toast
import messages.MessageHelper
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class OrdersHistoryFragment : BaseScreenFragment(), OrdersHistoryView {
    companion object {

        private val TAG = "mTAG " + OrdersHistoryFragment::class.java.simpleName
        /**
         * Fallback read when "orderId" is absent from the arguments, so an id equal to this value
         * is treated as no id.
         */
        private val defaultOrderId = -208410239
        /**
         * The "orderId" key is only written for a non-null id, so newInstance() leaves the
         * arguments empty and onViewCreated skips the order-info jump.
         */
        fun newInstance(orderId: Int? = null): OrdersHistoryFragment {
            val args = Bundle()
            orderId?.let { args.putInt("orderId",orderId) }
            val fragment = OrdersHistoryFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @Inject
    override lateinit var router: Router
    @Inject
    lateinit var appRouter: Router
    @Inject
    lateinit var appCache: AppCache

    @Inject
    @InjectPresenter
    lateinit var presenter: OrdersHistoryPresenter

    override fun getLayoutRes(): Int = R.layout.fragment_orders_history

    private val binding by viewBinding(FragmentOrdersHistoryBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first so the presenter field is already set before anything in
        // super.onCreate can reach createPresenter.
        getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)

        // Receives the result of the rating sheet opened from the adapter's Rate event.
        // Bundle.getInt yields 0 if the result key is missing.
        childFragmentManager.setFragmentResultListener("RatingOrderRedesign_request_key", this) { _, bundle ->
            val orderId = bundle.getInt("RatingOrderRedesign_result_key")
            presenter.scrollToOrder(orderId)
        }
    }

    override fun onResume() {
        super.onResume()
        // The shimmer restarts on every resume. Only showOrders, showEmptyLayout and a shown error stop it.
        setLoading(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the toolbar title leaves the screen.
        binding.toolbarTitle.setOnClickListener { router.exit() }
        binding.emptyView.toCatalogButton.setOnClickListener { router.openCatalog() }

        setupRecyclerView()

        // When an id was passed, the order-info screen is opened on top of the history. Arguments
        // survive recreation, so this also runs again after the view is recreated.
        if (requireArguments().getInt("orderId",defaultOrderId) != defaultOrderId)
            router.navigateTo(NavigationScreens.orderInfo(requireArguments().getInt("orderId", Int.MIN_VALUE)))
        binding.bannerLayout.retryButton.setOnClickListener { retry() }
    }

    override fun setupInsets() {
        super.setupInsets()

        // The scroll view and toolbar take system-bar sizes as margins, while the empty view's
        // catalog layout takes them as padding.
        binding.scrollView.applyInsetter {
            type(navigationBars = true) { margin() }
        }

        binding.emptyView.toCatalogLayout.applyInsetter {
            type(navigationBars = true) { padding() }
        }

        binding.toolbarTitle.applyInsetter {
            type(statusBars = true) { margin() }
        }
    }

    override fun navigateBack() {
        // Presenter-driven back navigation uses appRouter, while the screen's own buttons use
        // router.
        appRouter.exit()
    }

    override fun showStopList(stopList: List<DeliveryPointItem>) {
        StopListNewDialog.newInstance(stopList, false)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    override fun setBannerVisible(value: Boolean) {
        binding.bannerLayout.root.visibility = if (value) View.VISIBLE else View.GONE

    }

    override fun setHeaderVisible(value: Boolean) {
        binding.headerView.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setErrorVisible(value: Boolean) {
        binding.errorLayout.root.visibility = if (value) View.VISIBLE else View.GONE
        // Only showing the error stops the shimmer; hiding it leaves the loading state untouched.
        if (value) setLoading(false)
    }

    override fun showEmptyLayout() {
        binding.emptyView.root.visibility = View.VISIBLE
        setLoading(false)
    }

    override fun showOrders(list: List<Order>) {
        ViewUtils.hide(binding.emptyView.emptyLayout)
        // The adapter receives the full list given by the presenter, and the empty layout is
        // hidden first.
        adapter.setOrders(list)
        setLoading(false)
    }

    override fun removeOrder(orderIndex: Int) {
        adapter.removeOrder(orderIndex)
    }

    /**
     * Passing false detaches the listener, so no further pages are requested. Example: last child
     * bottom 2400, view height 800, scrollY 1600 gives 2400 - 2400 = 0, which triggers
     * loadNextPage.
     */
    override fun setScrollListenerEnabled(isAdd: Boolean) {
        if (isAdd)
            binding.scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
                if (v == null) return@OnScrollChangeListener
                // Load the next page once the content has been scrolled to its bottom edge
                if (v.getChildAt(v.childCount - 1).bottom - (v.height + v.scrollY) <= 0) {
                    // This fires on every scroll event while the content is at the edge, so
                    // loadNextPage can be called several times in a row.
                    presenter.loadNextPage()
                }
            })
        else
            binding.scrollView.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
    }

    fun retry() {
        presenter.loadFirstPage()
    }

    override fun showCartUpdated() {
        MessageHelper.showTextRes(this, R.string.order_repeated, Toast.LENGTH_SHORT)
    }

    override fun scrollToPosition(position: Int) {
        binding.recyclerView.scrollToPosition(position)
    }

    /**
     * Page progress and repeat progress have no visual on this screen, so both callbacks do
     * nothing.
     */
    override fun setPageLoading(value: Boolean) {}

    override fun setRepeatProgress(value: Boolean) {}

    override fun showError(e: Throwable) {
        // A Throwable without a message produces a toast with empty text.
        MessageHelper.showText(this, e.message.orEmpty(), Toast.LENGTH_SHORT)
    }

    @ProvidePresenter
    fun createPresenter(): OrdersHistoryPresenter = presenter

    private fun setupRecyclerView() {
        // Nested scrolling is off so the outer NestedScrollView does all the scrolling that the
        // paging listener watches.
        binding.recyclerView.isNestedScrollingEnabled = false
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(SpacingDecoration({ it > 0 }, RowDecoration(requireContext())))
    }

    /**
     * Built lazily on first use in setupRecyclerView. Open navigates to the order screen. Rate
     * logs an analytics event and shows the rating sheet, whose result arrives through the
     * onCreate listener. Repeat asks for confirmation first.
     */
    private val adapter by lazy { OrdersHistoryAdapter(appCache.getScreenWidth()){
        when(it){
            is OrdersHistoryAdapter.Event.Open -> router.navigateTo(NavigationScreens.orderScreen(it.orderId))
            is OrdersHistoryAdapter.Event.Rate -> {
                Analytics.logEvent(analyticsClient(), AnalyticsEvent.RATE_ORDER)
                RatingOrderRedesignFragment.newInstance(it.orderId).show(childFragmentManager,"RatingOrderRedesign")
            }
            is OrdersHistoryAdapter.Event.Repeat -> showRepeatOrderDialog(it.orderId)
        }
    } }

    private fun showRepeatOrderDialog(orderId: Int) {
        RepeatOrderDialog.create().show(childFragmentManager, "repeat_order")
        // Each call registers a listener under the same key, replacing the previous one, so only
        // the latest orderId is used.
        childFragmentManager.setFragmentResultListener("repeat_order", this) { requestKey: String, result: Bundle ->
            if (requestKey == "repeat_order") {
                // A missing result defaults to 2, which falls through. Only 1 repeats the order,
                // and always without replacing the cart.
                val resultCode = result.getInt("repeat_order", 2)
                if (resultCode == 1) {
                    presenter.repeatOrder(orderId = orderId, isReplaceCart = false)
                }
            }
        }
    }

    private fun setLoading(value: Boolean) {
        // true only restarts the animation; it neither shows the shimmer layout again nor hides
        // the scroll view once they were swapped.
        if (value) {
            binding.shimmerLayout.root.startShimmer()
        } else {
            binding.shimmerLayout.root.stopShimmer()
            ViewUtils.hide(binding.shimmerLayout.root)
            ViewUtils.show(binding.scrollView)
        }
    }
}
