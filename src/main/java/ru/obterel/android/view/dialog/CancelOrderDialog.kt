/*
 * Shows a cancellation form for one order, hands the chosen reason to the presenter, and then
 * turns into a summary with the final price and an optional tappable phone number. Tapping the
 * reason field swaps the form for a radio list. Picking an option swaps back, fills the field and
 * decides whether a comment is required. Submit checks the inputs and sends reason plus comment as
 * one string. The presenter answers through setLoading, showError, showFinalMessage and finish,
 * and finish reports the outcome to the parent fragment manager before closing.
 */
package ru.obterel.android.view.dialog

import views.CancelOrderDialogView as CancelOrderView
import base.BaseMvpDialog
import base.viewBinding
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogCancelOrderBinding
import ru.obterel.android.presenter.CancelOrderDialogPresenter
import di.AppComponent
import util.PriceFormatter
import analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsScreen
import android.widget.Toast
import messages.MessageHelper
import javax.inject.Inject
import extensions.gone
import extensions.show

class CancelOrderDialog : BaseMvpDialog(), CancelOrderView {
    @Inject
    @InjectPresenter
    lateinit var presenter: CancelOrderDialogPresenter

    override fun getLayoutId(): Int? {
        return R.layout.dialog_cancel_order
    }

    private val binding by viewBinding(DialogCancelOrderBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.reasonLayout.setOnClickListener { onReasonClicked() }
        binding.reasonLayout.hint = SpannableStringBuilder().apply {
            append(getString(R.string.title_actions_cancel_order_reqson))
            val color = ContextCompat.getColor(requireContext(), R.color.primary_red)
            append(" *", ForegroundColorSpan(color), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // This hint replaces the one assigned just above, so the field starts with the explain
        // hint followed by a red asterisk; SpannedString keeps an immutable copy of the builder's
        // text and spans.
        binding.reasonLayout.hint = SpannedString(SpannableStringBuilder().apply {
            append(getString(R.string.modal_cancel_orders_explain_hint))
            val color = ContextCompat.getColor(requireContext(), R.color.primary_red)
            append(" *", ForegroundColorSpan(color), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        })

        // The method reference fits the listener's (group, checkedId) signature, so every change
        // of selection goes through onReasonChecked.
        binding.radioGroup.setOnCheckedChangeListener(::onReasonChecked)

        // The commentary is required while otherReasonButton is checked
        binding.commentaryLayout.onInputChanged {
            // This lambda only ever turns the error on; it is cleared in onReasonChecked when a
            // reason other than otherReasonButton is picked.
            if (binding.otherReasonButton.isChecked && it.isNullOrEmpty())
                binding.commentaryLayout.showError(true)
        }

        binding.cancelOrderButton.setOnClickListener(::onSubmitClicked)
    }

    @ProvidePresenter
    fun createPresenter(): CancelOrderDialogPresenter {
        // Moxy calls this to obtain the presenter, which onCreate has already injected; it is then
        // fed the order data that newInstance stored. Without arguments the presenter is returned
        // unconfigured, and missing contact or flag keys fall back to "" and false.
        if (arguments != null) {
            presenter.setOrderInfo(
                requireArguments().getInt(ARG_ORDER_ID),
                requireArguments().getFloat(ARG_FINAL_PRICE),
                requireArguments().getString(ARG_DEP_CONTACTS, ""),
                requireArguments().getBoolean(IS_ORDER_CANCELED, false)
            )

        }
        return presenter
    }

    override fun setLoading(value: Boolean) {
        binding.cancelOrderButton.setLoading(value)
    }

    private fun onSubmitClicked(view: View) {
        // The comment is checked before the reason, so at most one error is shown per tap. For
        // example, with the other option checked and no comment, only the comment field is
        // flagged.
        if (binding.otherReasonButton.isChecked && binding.commentaryLayout.getText().isNullOrEmpty()) {
            binding.commentaryLayout.showError(true)
            return
        }
        if (binding.reasonLayout.getText().isNullOrEmpty()) {
            binding.reasonLayout.showError(true)
            return
        }
        // Reason and comment are joined by a space and the ends trimmed, so reason "Changed plans"
        // with an empty comment is sent as "Changed plans".
        presenter.cancelOrder(
            "${binding.reasonLayout.getText()} ${binding.commentaryLayout.getText()}"
                .trimStart().trimEnd()
        )
        // Logged on every submission that passes validation, right after the request is handed to
        // the presenter and before any result comes back.
        Analytics.logEvent(AnalyticsScreen(), AnalyticsEvent.CANCEL_ORDER)
    }

    private fun onReasonClicked() {
        updateVisibility(true)
    }

    /**
     * Passing true shows only the radio list under the reason title; passing false hides the list
     * and shows the reason field, comment field and button under the explain title.
     */
    private fun updateVisibility(isListVisible: Boolean) = with(binding) {
        title.text = getString(if (isListVisible) R.string.title_actions_cancel_order_reqson
            else R.string.modal_cancel_orders_explain)
        reasonLayout.visibility = if (!isListVisible) View.VISIBLE else View.GONE
        commentaryLayout.visibility = if (!isListVisible) View.VISIBLE else View.GONE
        cancelOrderButton.visibility = if (!isListVisible) View.VISIBLE else View.GONE
        radioGroup.visibility = if (isListVisible) View.VISIBLE else View.GONE
    }

    private fun onReasonChecked(group: RadioGroup, checkedId: Int) {
        updateVisibility(false)
        val radioButton = group.findViewById<RadioButton>(checkedId)
        // The label of the checked button becomes the reason text that onSubmitClicked later
        // sends.
        binding.reasonLayout.setText(radioButton.text)
        // Once a reason is filled in, the hint drops its red asterisk.
        binding.reasonLayout.hint = getString(R.string.modal_cancel_orders_explain_hint)
        binding.reasonLayout.showError(false)
        // Only the other option makes a comment mandatory, shown by the red asterisk; any other
        // choice clears a leftover comment error and restores the plain hint.
        if (binding.otherReasonButton.isChecked) {
            binding.commentaryLayout.hint = SpannableStringBuilder().apply {
                append(getString(R.string.title_actions_cancel_order_comment))
                val color = ContextCompat.getColor(requireContext(), R.color.primary_red)
                append(" *", ForegroundColorSpan(color), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            binding.commentaryLayout.showError(false)
            binding.commentaryLayout.hint = getString(R.string.title_actions_cancel_order_hint)
        }
    }

    override fun finish() {
        val bundle = Bundle()
        bundle.putInt(RESULT_KEY, 1)
        // The parent fragment manager receives result value 1 under REQUEST_KEY, so a listener
        // registered there learns that the order was cancelled.
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundle
        )
        dismiss()
    }

    override fun showFinalMessage(finalPrice: Float, phoneNumber: String) = with(binding) {
        // With an empty number the number view keeps whatever state it had, and only the price
        // message is shown.
        if (phoneNumber.isNotEmpty()) {
            val messageFormat = getString(R.string.modal_cancel_orders_tel)
            finalMessageNumber.setText(SpannableStringBuilder()
                .append(messageFormat)
                .append(" ")
                .append(
                    phoneNumber,
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // The span opens the dialer through a tel: URI built from the number
                            // shown.
                            val uri = Uri.parse("tel:$phoneNumber")
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    },
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            ))
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            finalMessageNumber.movementMethod = LinkMovementMethod.getInstance()
            finalMessageNumber.show()
        }
        title.gone()
        reasonLayout.gone()
        commentaryLayout.gone()
        radioGroup.gone()

        finalMessage.show()

        finalMessage.text = getString(R.string.modal_cancel_orders_final_message, PriceFormatter.format(finalPrice))
        cancelOrderButton.text = getString(R.string.title_confirmation)
        // The submit listener is replaced, so from here on the button just closes the dialog
        // instead of submitting again.
        cancelOrderButton.setOnClickListener { onCloseClicked() }
    }

    override fun showError(message: Int) {
        MessageHelper.showTextRes(this, message, Toast.LENGTH_SHORT)
    }

    private fun onCloseClicked() {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that presenter is already assigned when Moxy
        // asks createPresenter for it.
        getComponent(AppComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    companion object {
        const val IS_ORDER_CANCELED = "is_order_canceled"
        const val REQUEST_KEY = "cancel_order"
        const val RESULT_KEY = "cancel_order"

        const val ARG_DEP_CONTACTS = "depContacts"
        const val ARG_ORDER_ID = "order_id"
        const val ARG_FINAL_PRICE = "finalPrice"

        /**
         * The argument keys written here are the ones createPresenter reads back, with the same
         * types.
         */
        fun newInstance(
            orderId: Int,
            finalPrice: Float,
            contacts: String,
            isOrderCanceled: Boolean
        ):
                CancelOrderDialog {
            val fragment = CancelOrderDialog()
            val args = Bundle()
            args.putInt(ARG_ORDER_ID, orderId)
            args.putFloat(ARG_FINAL_PRICE, finalPrice)
            args.putString(ARG_DEP_CONTACTS, contacts)
            args.putBoolean(IS_ORDER_CANCELED, isOrderCanceled)
            fragment.arguments = args
            return fragment
        }
    }
}
