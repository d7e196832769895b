/*
 * A ListAdapter for the home catalog, diffed with SectionDiff. In grid mode the sections are shown
 * as given. In rows mode, runs of dishes are first folded into ProductsRow sections. Each
 * ProductsRow holder owns a nested horizontal ListAdapter that reuses ProductViewHolder. Header
 * lookups such as getCategoryPosition search the list as submitted, so in rows mode they see rows,
 * not single dishes.
 */
package catalog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import catalogitems.CategoryItem
import catalogitems.ProductsRow
import catalogmodel.CatalogSection
import catalogmodel.Product
import ru.obterel.android.databinding.ItemCatalogHeaderBinding
import ru.obterel.android.databinding.ItemCatalogProductBinding
import ru.obterel.android.databinding.ItemCatalogProductsRowBinding
import util.PriceFormatter

/**
 * The home catalog: category headers and their dishes, in a grid ([MODE_GRID]) or with each
 * category's dishes in one horizontal row ([MODE_ROWS]).
 */
class CatalogAdapter(
    private val mode: String,
    private val onProductClick: (Product) -> Unit,
    private val onStorySelected: (Int) -> Unit
) : ListAdapter<CatalogSection, RecyclerView.ViewHolder>(SectionDiff) {

    fun setCatalog(catalog: List<CatalogSection>) {
        // Any mode other than MODE_ROWS, including an unknown string, submits the list unchanged.
        submitList(if (mode == MODE_ROWS) rows(catalog) else catalog)
    }

    /**
     * Groups consecutive dishes of the same category into one row and keeps every other section
     * where it was. Example: [Header A, P1(A), P2(A), Header B, P3(B)] becomes [Header A, Row(A,
     * [P1, P2]), Header B, Row(B, [P3])]. Dishes of one category split apart by another section
     * end up in two rows.
     */
    private fun rows(catalog: List<CatalogSection>): List<CatalogSection> {
        val result = mutableListOf<CatalogSection>()
        for (section in catalog) {
            if (section is Product) {
                val last = result.lastOrNull()
                if (last is ProductsRow && last.categoryId == section.categoryId) {
                    // The last row is replaced with a copy holding the longer list; the lists
                    // themselves are never mutated.
                    result[result.size - 1] = last.copy(products = last.products + section)
                } else result.add(ProductsRow(section.categoryId, listOf(section)))
            } else result.add(section)
        }
        return result
    }

    /** The category of the row at [position], or null outside the list. */
    fun getCategoryIdAt(position: Int): Int? = when (val section = currentList.getOrNull(position)) {
        is CategoryItem -> section.categoryId
        is Product -> section.categoryId
        is ProductsRow -> section.categoryId
        else -> null
    }

    /** The row of the header of [categoryId], or -1. */
    fun getCategoryPosition(categoryId: Int): Int =
        currentList.indexOfFirst { it is CategoryItem && it.categoryId == categoryId }

    /**
     * Product and any other unlisted section fall to TYPE_PRODUCT; onBindViewHolder casts holders
     * on the same split.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is CategoryItem -> TYPE_HEADER
        is ProductsRow -> TYPE_ROW
        else -> TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(ItemCatalogHeaderBinding.inflate(inflater, parent, false))
            TYPE_ROW -> ProductsViewHolder(ItemCatalogProductsRowBinding.inflate(inflater, parent, false), onProductClick)
            else -> ProductViewHolder(ItemCatalogProductBinding.inflate(inflater, parent, false), onProductClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only while getItemViewType and onCreateViewHolder agree on which section
        // type maps to which holder.
        when (val section = getItem(position)) {
            is CategoryItem -> (holder as HeaderViewHolder).binding.catalogHeaderTitle.text = section.name
            is ProductsRow -> (holder as ProductsViewHolder).getProductsAdapter().submitList(section.products)
            is Product -> (holder as ProductViewHolder).bind(section)
        }
    }

    class HeaderViewHolder(val binding: ItemCatalogHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    class ProductViewHolder(
        private val binding: ItemCatalogProductBinding,
        private val onClick: (Product) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(product: Product) {
            binding.productName.text = product.name
            binding.productWeight.text = product.weight.orEmpty()
            binding.productPrice.text = PriceFormatter.format(product.price)
            // The listener is set again on every bind, so a recycled holder reports the dish it
            // shows now.
            binding.root.setOnClickListener { onClick(product) }
        }
    }

    /** A category's dishes in one horizontal row. */
    class ProductsViewHolder(
        private val binding: ItemCatalogProductsRowBinding,
        onClick: (Product) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Created once per holder, so the inner adapter and its layout manager survive recycling.
         */
        private val productsAdapter = ProductsAdapter(onClick)

        init {
            binding.rvProducts.layoutManager = LinearLayoutManager(binding.root.context, RecyclerView.HORIZONTAL, false)
            binding.rvProducts.adapter = productsAdapter
        }

        fun getProductsAdapter(): ListAdapter<Product, *> = productsAdapter

        fun getBinding(): ItemCatalogProductsRowBinding = binding
    }

    private class ProductsAdapter(private val onClick: (Product) -> Unit) :
        ListAdapter<Product, ProductViewHolder>(ProductDiff) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProductViewHolder(
            ItemCatalogProductBinding.inflate(LayoutInflater.from(parent.context), parent, false), onClick
        )

        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) = holder.bind(getItem(position))
    }

    private object SectionDiff : DiffUtil.ItemCallback<CatalogSection>() {
        /**
         * Dishes match by id, headers and rows by categoryId. Different section types never match,
         * so a header and a row of the same category stay separate items.
         */
        override fun areItemsTheSame(oldItem: CatalogSection, newItem: CatalogSection) = when {
            oldItem is Product && newItem is Product -> oldItem.id == newItem.id
            oldItem is CategoryItem && newItem is CategoryItem -> oldItem.categoryId == newItem.categoryId
            oldItem is ProductsRow && newItem is ProductsRow -> oldItem.categoryId == newItem.categoryId
            else -> false
        }

        /**
         * Data class equality: a ProductsRow changes when any dish in its list changes, which
         * rebinds the whole row.
         */
        override fun areContentsTheSame(oldItem: CatalogSection, newItem: CatalogSection) = oldItem == newItem
    }

    private object ProductDiff : DiffUtil.ItemCallback<Product>() {
        override fun areItemsTheSame(oldItem: Product, newItem: Product) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Product, newItem: Product) = oldItem == newItem
    }

    companion object {
        /**
         * These strings are what SendSortCatalogUseCase stores, and what setCatalog compares the
         * mode against.
         */
        const val MODE_GRID = "grid"
        const val MODE_ROWS = "rows"
        private const val TYPE_HEADER = 0
        private const val TYPE_PRODUCT = 1
        private const val TYPE_ROW = 2
    }
}
