/*
 * Collects the callbacks, scroll listeners, adapter observers, span rule and inset rules that
 * HomeFragment attaches to its views. The click listeners are function objects that forward an id
 * to HomeFragment or HomePresenter, which do the work. Pending observers wait until an adapter has
 * data and then act. Each inset target sets one padding or margin from the bar insets, replacing
 * the old value rather than adding to it, so applying a target again gives the same result.
 */
package ru.obterel.android.view.fragment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import catalog.CatalogAdapter
import catalogmodel.Product
import categories.CategoryAdapter
import entity.Order
import insets.InsetsTarget
import navigation.ParentCallbacks
import ru.obterel.android.R
import ru.obterel.android.databinding.LayoutHomeLoadingBinding
import ru.obterel.android.presenter.catalog.HomePresenter
import ui.ViewUtils

// What HomeFragment asks of its parent (MainTabsFragment) through ParentCallbacks.

/** The cart button: the parent opens the cart. */
object CartClickTarget : ParentCallbacks.Target

/** The address icon: the parent opens its drawer. */
object ParentClickTarget : ParentCallbacks.Target

/** The bonuses counter: the parent opens the bonus card. */
object BonusesClickTarget : ParentCallbacks.Target

/** A dish of the catalog was tapped: it is scrolled to and its card opens. */
class CatalogItemClickListener(private val fragment: HomeFragment) : (Product) -> Unit {
    /**
     * Passes both the category and the product id, so the fragment can reach the dish itself and
     * not just its category.
     */
    override fun invoke(product: Product) = fragment.openCatalogPosition(product.categoryId, product.id)
}

/** A story chosen inside the catalog opens the stories from it. */
class StorySelectionListener(private val presenter: HomePresenter) : (Int) -> Unit {
    override fun invoke(storyId: Int) = presenter.onStoryClick(storyId)
}

/** A category of the strip was tapped: the catalog scrolls to it. */
class CategorySelectionListener(private val fragment: HomeFragment) : (Int) -> Unit {
    /**
     * A null product id means that only the category is opened.
     */
    override fun invoke(categoryId: Int) = fragment.openCatalogPosition(categoryId, null)
}

/** A current order was tapped: it opens. */
class OrdersClickListener(private val fragment: HomeFragment) : (Order) -> Unit {
    override fun invoke(order: Order) = fragment.openOrder(order.id)
}

/**
 * The catalog's scroll: once the user drags the list, the category strip follows the first
 * visible row.
 */
class HomeScrollListener(private val fragment: HomeFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only a drag by the user sets the flag. Programmatic smooth scrolls go through settling
        // without dragging and leave the flag unchanged.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) fragment.isCategoriesAtTop = true
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Runs on every scroll, including the zero-offset call after a layout, so the strip
        // follows the list.
        fragment.selectAt(recyclerView.layoutManager)
    }
}

/** Hides the bonuses banner once the catalog scrolls down. */
class BonusesScrollListener(private val recyclerView: RecyclerView, private val fragment: HomeFragment) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only a downward scroll counts. A dy of 14 hides the banner, while 0 (after a layout) or
        // -14 keeps it. A fragment with no view skips the hiding.
        if (dy > 0) fragment.view?.findViewById<View>(R.id.bonusesBanner)?.let { ViewUtils.hide(it) }
        // After the first downward scroll the listener removes itself from the list it was built
        // with, so later scrolls no longer reach it.
        if (dy > 0) this.recyclerView.removeOnScrollListener(this)
    }
}

/** Hides the rating sheet once the catalog scrolls down. */
class RatingScrollListener(private val recyclerView: RecyclerView, private val fragment: HomeFragment) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Same rule as the bonuses banner: the first positive dy hides the rating container and
        // detaches the listener.
        if (dy > 0) fragment.view?.findViewById<View>(R.id.ratingContainer)?.let { ViewUtils.hide(it) }
        if (dy > 0) this.recyclerView.removeOnScrollListener(this)
    }
}

/** A category asked for before the strip had its categories: shown once they arrive. */
class HomeFragmentPendingCategory(
    private val adapter: CategoryAdapter,
    private val fragment: HomeFragment,
    private val categoryId: Int
) : RecyclerView.AdapterDataObserver() {
    /**
     * Both callbacks are handled because a first list can arrive as a full change or as an
     * insertion; other notifications are ignored.
     */
    override fun onChanged() = apply()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = apply()

    private fun apply() {
        // While the list is still empty, the observer stays registered and waits for the next
        // notification.
        if (adapter.currentList.isEmpty()) return
        // Unregistering before opening means the observer acts at most once, even if opening the
        // category makes the adapter notify again.
        adapter.unregisterAdapterDataObserver(this)
        fragment.openCatalogPosition(categoryId, null)
    }
}

/** A category or product asked for before the catalog was loaded: opened once it is. */
class HomeFragmentPendingProduct(
    private val adapter: RecyclerView.Adapter<*>,
    private val fragment: HomeFragment,
    private val categoryId: Int?,
    private val productId: Int?
) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() = apply()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = apply()

    private fun apply() {
        // Readiness here is the adapter's item count, so any adapter type works; a count of zero
        // keeps the observer waiting.
        if (adapter.itemCount == 0) return
        adapter.unregisterAdapterDataObserver(this)
        fragment.openCatalogPosition(categoryId, productId)
    }
}

/** Hides (or shows) the loader once the catalog arrives. */
class HomeFragmentPendingLoading(
    private val holder: LayoutHomeLoadingBinding,
    private val show: Boolean
) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() = apply()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = apply()

    private fun apply() {
        // This observer never unregisters, so each later change or insertion sets the same
        // visibility again. GONE also frees the loader's space in the layout.
        holder.root.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/** Several current orders side by side. */
class HomeFragmentOrdersLayout(context: Context) : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

/** Headers and rows take both columns of the catalog grid; a dish takes one. */
class CatalogSpanSizeLookup(private val recyclerView: RecyclerView) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val adapter = recyclerView.adapter as? CatalogAdapter ?: return 1
        // Only products take one column. Headers, other rows and positions outside the list take
        // two, so [header, dish, dish, header] gives spans 2, 1, 1, 2.
        return if (adapter.currentList.getOrNull(position) is Product) 1 else 2
    }
}

/** The screen's top clears the status bar. */
object ParentInsetsTarget : InsetsTarget {
    /**
     * Top padding becomes the status bar inset itself, not paddingTop plus the inset, so repeated
     * inset passes do not pile up.
     */
    override fun apply(view: View, insets: Insets) = view.setPadding(view.paddingLeft, insets.top, view.paddingRight, view.paddingBottom)
}

/** The catalog's last rows clear the navigation bar. */
object CatalogInsetsTarget : InsetsTarget {
    override fun apply(view: View, insets: Insets) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
}

/** With the cart button gone, the catalog's bottom padding is the navigation bar's again. */
object CatalogPaddingReset : InsetsTarget {
    override fun apply(view: View, insets: Insets) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
}

/** The cart button stays above the navigation bar. */
object CartInsetsTarget : InsetsTarget {
    override fun apply(view: View, insets: Insets) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // The inset plus 16 dp in pixels, truncated: at density 2, a 48 px inset gives 48 + 32 =
        // 80 px.
        params.bottomMargin = insets.bottom + ViewUtils.dpToPx(16).toInt()
        view.layoutParams = params
    }
}

/** The rating sheet's content clears the navigation bar. */
object SheetInsetsTarget : InsetsTarget {
    override fun apply(view: View, insets: Insets) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
}
