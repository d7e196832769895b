/*
 * Shows the cart's groups of additional services in a vertical list and lets the presenter drive
 * it. The presenter supplies the full list through showItems and partial refreshes through
 * updateItems. Item taps are forwarded to the presenter, submit calls submitAdditionals, and
 * updateSubmitState enables the button according to the presenter's selection. The presenter is
 * injected in onCreate before Moxy asks createPresenter for it.
 */
package ru.obterel.android.view.dialog

import views.CartDeliveryAdditionalView
import base.BaseDialogFragment
import base.viewBinding
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCartAdditionalBinding
import ru.obterel.android.presenter.CartDeliveryAdditionalPresenter
import di.AppComponent
import additionals.AdditionalGroup
import ru.obterel.android.view.adapter.CartAdditionalAdapter

class CartAdditionalDialog : BaseDialogFragment(), CartDeliveryAdditionalView {

    private var itemCount = 0

    private val binding by viewBinding(FragmentCartAdditionalBinding::bind)

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: CartDeliveryAdditionalPresenter
    /**
     * The adapter is built lazily, on first use in onViewCreated, because the bound reference
     * presenter::onAdditionalClick reads presenter, which is only assigned in onCreate.
     */
    private val adapter by lazy{
        CartAdditionalAdapter(presenter::onAdditionalClick)
    }

    override fun getLayoutId(): Int? = R.layout.fragment_cart_additional

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens only when an AppComponent is reachable, and it precedes super.onCreate
        // so presenter is set before createPresenter returns it.
        if (hasComponent(AppComponent::class.java)) {
            getComponent(AppComponent::class.java).inject(this)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.header.title.setText(R.string.cart_additional_title)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.recyclerView.isNestedScrollingEnabled = false
        binding.recyclerView.adapter = adapter

        binding.closeButton.setOnClickListener {
            close()
        }
        binding.submitButton.setOnClickListener { presenter.submitAdditionals() }
    }

    @ProvidePresenter
    fun createPresenter(): CartDeliveryAdditionalPresenter {
        return presenter
    }

    override fun showItems(items: List<AdditionalGroup>) {
        adapter.setItems(items)
    }

    override fun updateItems(updateIndex: List<Int>) {
        // Only the first two entries are passed to the adapter; with fewer than two the call
        // returns without updating anything. For example, [2, 0] gives updateItems(2, 0), while
        // [3] does nothing.
        adapter.updateItems(updateIndex.getOrNull(0) ?: return, updateIndex.getOrNull(1) ?: return)
    }

    override fun close() {
        dismiss()
    }

    override fun setLoading(value: Boolean) {
        binding.loading.root.isVisible = value
    }

    override fun updateSubmitState() {
        // The enabled state is asked of the presenter on each call, so it reflects the selection
        // at that moment.
        binding.submitButton.isEnabled = presenter.hasSelectedAdditionals()
    }

    companion object {
        /**
         * The dialog takes no parameters; the arguments bundle is set but left empty.
         */
        fun newInstance(): CartAdditionalDialog {
            val fragment = CartAdditionalDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
