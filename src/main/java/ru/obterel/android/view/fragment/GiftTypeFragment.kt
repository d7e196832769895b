/*
 * Shows the gifts for a promo event and turns taps on them into presenter calls. The promo event
 * travels in the fragment arguments. It decides whether the injected presenter gets
 * applyPromoEvent when Moxy asks createPresenter for it, and which adapter the list uses. The
 * presenter's lists reach the adapter through showGifts, and apply() forwards to submit.
 */
package ru.obterel.android.view.fragment

import views.Applicable
import adapters.GiftAdapter
import adapters.PickerGiftAdapter
import adapters.QuantityChangeGift
import base.BaseScreenFragment
import base.viewBinding
import containers.GiftTypeParent
import views.GiftTypeView
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import promo.PromoEventModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.presenter.GiftTypePresenter
import ru.obterel.android.databinding.FragmentGiftTypeBinding
import items.GiftItem
import di.MainScreensComponent

/**
 * Фрагмент со списком подарков для выбора
 */
class GiftTypeFragment : BaseScreenFragment(), Applicable, GiftTypeView {

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: GiftTypePresenter

    /** Kept in the arguments, so a fragment the system recreates has it too. */
    private val promoEvent: PromoEventModel?
        get() = arguments?.getSerializable(ARG_PROMO_EVENT) as? PromoEventModel

    private val binding: FragmentGiftTypeBinding by viewBinding(FragmentGiftTypeBinding::bind)

    /**
     * Built on first access in setupRecycler, after onCreate has injected presenter; a missing
     * event, event type or id falls back to GiftAdapter, as does any other id such as 2.
     */
    private val adapter: ListAdapter<GiftItem, *> by lazy {
        // event type 1 shows the gift picker
        promoEvent?.eventType?.id?.let {
            if (it == 1) PickerGiftAdapter(PickerChangeHandler(
                presenter)) else GiftAdapter(QuantityChangeHandler(presenter))
        } ?: GiftAdapter(QuantityChangeHandler(presenter))
    }

    @ProvidePresenter
    fun createPresenter(): GiftTypePresenter = presenter.apply {
        promoEvent?.let { applyPromoEvent(it) }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_gift_type

    override fun apply() {
        presenter.submit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the lateinit presenter that createPresenter
        // returns is already set when the base onCreate runs.
        component(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }

    private fun setupRecycler(){
        with(binding){
            with(recycler) {
                layoutManager = LinearLayoutManager(requireContext(),  LinearLayoutManager.VERTICAL, false)
                // The qualified name is needed: inside with(recycler) a bare adapter would name
                // the RecyclerView's own property.
                adapter = this@GiftTypeFragment.adapter
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
            }
        }
    }

    override fun showGifts(gifts: List<GiftItem>) {
        // A fresh copy is passed each time, since ListAdapter ignores a submit of the list
        // instance it already holds and would skip the diff.
        adapter.submitList(gifts.toMutableList())
    }

    /**
     * Does nothing when there is no parent fragment or it does not implement GiftTypeParent.
     */
    override fun notifyParentClosed() {
        (parentFragment as? GiftTypeParent)?.onClosed()
    }

    private class QuantityChangeHandler(private val presenter: GiftTypePresenter) : (Any) -> Unit {
        /**
         * Any other argument type fails the cast with ClassCastException; increment true with id 5
         * becomes GiftEvent.Increment(5), false becomes Decrement(5).
         */
        override fun invoke(change: Any) = changeQuantity(change as QuantityChangeGift)

        private fun changeQuantity(change: QuantityChangeGift) {
            presenter.handleGiftEvent(if (change.increment) events.GiftEvent.Increment(change.id) else events.GiftEvent.Decrement(change.id))
        }
    }

    private class PickerChangeHandler(private val presenter: GiftTypePresenter) : (Any) -> Unit {
        /**
         * The picker adapter must pass the Int id of the tapped gift.
         */
        override fun invoke(giftId: Any) = changeState(giftId as Int)

        private fun changeState(giftId: Int) {
            presenter.toggleGift(giftId)
        }
    }

    companion object Factory {
        private const val ARG_PROMO_EVENT = "promo_event"

        fun newInstance(promoEventModel: PromoEventModel?): GiftTypeFragment =
            GiftTypeFragment().also {
                // A null model is stored too, which later yields a null promoEvent: GiftAdapter
                // and no applyPromoEvent call.
                it.arguments = Bundle().apply { putSerializable(ARG_PROMO_EVENT, promoEventModel) }
            }
    }
}
