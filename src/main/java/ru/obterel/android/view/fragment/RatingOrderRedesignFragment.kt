/*
 * Shows a dialog where the user rates an order with a star bar, picks rating options, rates each
 * dish, writes feedback and chooses whether to stay anonymous. The order id and an initial rating
 * come from the arguments built by newInstance, and createPresenter hands the id to the injected
 * presenter. The presenter then drives the view through showOrderInfo, showProducts, showOptions
 * and the loading calls. Star changes go through updateRating, which chooses the low or high hint
 * and tells the presenter which option set to load. After a successful submit, onRatingSubmitted
 * posts the order id as a fragment result and dismisses.
 */
package ru.obterel.android.view.fragment

import contract.RatingOrderRedesignView
import base.BaseDialogFragment
import base.viewBinding
import entity.Order
import navigation.Router
import adapters.DetailsAdapter
import adapters.DishAdapter
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentOrderRatingRedesignBinding
import ru.obterel.android.presenter.RatingOrderRedesignPresenter
import ru.obterel.android.view.dialog.rating_score.RatingOrderProductComponentsDialog
import rating.RatingItem
import di.AppComponent
import formatting.DateFormatter
import extensions.show
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject
import kotlin.math.roundToInt

class RatingOrderRedesignFragment : BaseDialogFragment(), RatingOrderRedesignView {
    override fun getLayoutResId() = R.layout.fragment_order_rating_redesign

    override val dialogHeight = 22

    private val binding by viewBinding(FragmentOrderRatingRedesignBinding::bind)

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: RatingOrderRedesignPresenter

    /**
     * Both adapters are lazy, so they are only built in setupViews, after onCreate has injected
     * the presenter; the bound references read the presenter when they are created.
     */
    private val dishAdapter by lazy { DishAdapter(presenter::setItemRating) }

    private val detailsAdapter by lazy { DetailsAdapter(presenter::setOptionChecked) }

    @ProvidePresenter
    fun createPresenter(): RatingOrderRedesignPresenter {
        // getInt gives 0 when the key is missing, so a bundle without an id still sets order id 0;
        // only null arguments skip the call.
        arguments?.getInt("androidx.multidex.rating.order.id")?.let { presenter.setOrderId(it) }
        return presenter
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the lateinit presenter is already set whenever
        // createPresenter returns it.
        getComponent(AppComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupRatingBar() {
        with(binding) {
            // The listener is registered before the stored rating is assigned, so the assignment
            // below reaches updateRating.
            ratingScoreOrder.setOnRatingBarChangeListener { _, rating, _ ->
                updateRating(rating)
            }
            // Falls back to 0 when no rating was passed.
            val rating = requireArguments().getFloat("androidx.multidex.rating.value", 0f)
            // The listener is not notified when the rating does not change, so apply it directly
            if (ratingScoreOrder.rating == rating)
                updateRating(rating) else
                ratingScoreOrder.rating = rating
        }
    }

    private fun showLowRatingHint() {
        binding.tvRatingHint.text = getText(R.string.hint_rating_low)
        presenter.showNegativeOptions()
    }

    private fun showHighRatingHint() {
        binding.tvRatingHint.text = getText(R.string.hint_rating_high)
        presenter.showPositiveOptions()
    }

    private fun formatCreationDate(date: Date): String {
        return DateFormatter.format(
            DateFormatter.Pattern.DATE_DAY_FULL_MONTH_YEAR,
            date
        )
    }

    private fun buildOrderTitle(orderCode: String, creationDate: Date): SpannedString {
        return SpannableStringBuilder().append(getString(R.string.order_number, orderCode))
            .append(" ")
            .append(getString(R.string.product_order_date_placeholder, formatCreationDate(creationDate)))
            .let(::SpannedString)
    }

    override fun showOrderInfo(orderCode: String, orderCreationDate: Date?, wasDelivery: Boolean) {
        // The subtitle is only set when the order has a creation date; otherwise it keeps its
        // previous text.
        orderCreationDate?.run {
            binding.toolbar.subtitleText = buildOrderTitle(orderCode, orderCreationDate).toString()
        }
        // The rating bar is wired only once the presenter has delivered order info, so a preset
        // rating is applied after the order is known; each call registers the listener again.
        setupRatingBar()
    }

    private fun setupViews() {
        with(binding) {
            recyclerDetails.adapter = detailsAdapter
            recyclerProducts.adapter = dishAdapter
            setupContactSwitch()
            inputFeedback.setOnTextChangedListener {
                presenter.setFeedBack(it.toString())
            }
            btnSubmit.setOnClickListener {
                presenter.submit()
            }
        }
    }

    private fun updateRating(rating: Float) {
        // roundToInt rounds ties upward, so 4.5 becomes 5 and shows the high hint, while 4.4
        // becomes 4 and shows the low hint.
        val ratingInt = rating.roundToInt()
        if (ratingInt < 5) {
            showLowRatingHint()
        } else {
            showHighRatingHint()
        }
        presenter.setRating(ratingInt)
        // Submit stays disabled and the extra rating section stays hidden until a star rating has
        // been applied at least once.
        binding.btnSubmit.isEnabled = true
        binding.containerAdditionalRating.show()
    }

    private fun setupContactSwitch() {
        with(binding) {
            switchContact.setOnCheckedChangeListener { _, isChecked ->
                presenter.setAnonymous(isChecked)
                // A checked switch marks the rating anonymous and colours the title tertiary_400;
                // unchecked restores onSurface_extraHigh.
                if (isChecked)
                    titleContact.setTextColor(
                        ContextCompat.getColor(requireContext(),
                            R.color.tertiary_400)
                    ) else
                    titleContact.setTextColor(
                        ContextCompat.getColor(requireContext(),
                            R.color.onSurface_extraHigh)
                    )
            }
        }
    }

    override fun showComponentsDialog(
        componentsParentTitle: String,
        components: ArrayList<RatingItem>
    ) {
        RatingOrderProductComponentsDialog.newInstance(componentsParentTitle, components)
            .show(parentFragmentManager, "androidx.multidex.rating_order_components")
    }

    override fun showProducts(products: List<RatingItem>) {
        dishAdapter.setItems(products)
    }

    override fun onRatingSubmitted(orderId: Int) {
        // The parent listens on this request key and receives the id of the order that was just
        // rated.
        setFragmentResult(
            "RatingOrderRedesign_request_key",
            bundleOf("RatingOrderRedesign_result_key" to orderId)
        )
        showMessage(R.string.rating_thanks_new)
        dismiss()
    }

    override fun showLoading(show: Boolean) {
        with(binding) {
            // While loading, the main rating controls are hidden and the loading layout is shown,
            // and the reverse when loading ends.
            ratingScoreOrder.isVisible = !show
            tvProductsTitle.isVisible = !show
            recyclerProducts.isVisible = !show
            switchContact.isVisible = !show
            titleContact.isVisible = !show
            layoutLoading.root.isVisible = show
            btnSubmit.setLoading(show)
        }
    }

    override fun showOptions(options: List<Order.RatingOption>) {
        detailsAdapter.setItems(options)
    }

    override fun setSubmitLoading(value: Boolean) {
        binding.btnSubmit.setLoading(value)
    }

    companion object {
        /**
         * ratingForOrder defaults to 0, which leaves the bar empty until the user taps it.
         */
        fun newInstance(orderId: Int, ratingForOrder: Float = 0f): RatingOrderRedesignFragment {
            return RatingOrderRedesignFragment().apply {
                arguments = bundleOf(
                    "androidx.multidex.rating.order.id" to orderId,
                    "androidx.multidex.rating.value" to ratingForOrder
                )
            }
        }
    }
}
