/*
 * Shows a payment dialog with a searchable list of SbpMember banks and passes bank taps and search
 * text to an injected SbpPaymentPresenter. newInstance stores the payment URL, QR URL and optional
 * bank package in the arguments, and createPresenter reads them back into the presenter. The
 * presenter drives the view through showLoading, showMembers and openPayment. openPayment starts
 * PaymentActivity, whose result returns through onActivityResult and leads either to the main
 * screen or to an error message.
 */
package ru.obterel.android.view.dialog

import adapters.SbpMemberAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.databinding.DialogSbpPaymentBinding
import di.AppComponent
import extensions.hide
import extensions.show
import java.util.Locale
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.MainActivity
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.presenter.SbpPaymentPresenter
import ru.obterel.android.view.activity.PaymentActivity
import sbp.SbpMember
import base.BaseDialogFragment
import ui.fragmentViewBinding
import views.SbpPaymentView

class SbpPaymentDialog : BaseDialogFragment(), SbpPaymentView {

    companion object {
        fun newInstance(
            url: String,
            qrUrl: String,
            bankPackageName: String?
        ): SbpPaymentDialog {
            val sbpPaymentDialog = SbpPaymentDialog()
            // A null bankPackageName is stored as a null mapping, and Bundle.getString with a
            // default returns that default, so it reads back as "".
            sbpPaymentDialog.arguments = bundleOf(
                "pro.arora.mobile.sushishefsbp_payment_url" to url,
                "pro.arora.mobile.sushishefsbp_payment_qr" to qrUrl,
                "pro.arora.mobile.sushishefsbp_payment_cache_bank_package" to bankPackageName,
            )
            return sbpPaymentDialog
        }
    }

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: SbpPaymentPresenter

    private val themeId = 22

    private val binding by fragmentViewBinding(DialogSbpPaymentBinding::bind)
    /**
     * lazy delays building the adapter until the view binds it, after onCreate has injected the
     * presenter that receives bank taps through clickOnBank.
     */
    private val bankAdapter by lazy { SbpMemberAdapter(presenter::clickOnBank) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit presenter is set before the base
        // class can request it.
        getComponent(AppComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    @ProvidePresenter
    fun createPresenter(): SbpPaymentPresenter {
        // When there are no arguments, the presenter is returned without any payment data set.
        if (arguments != null) {
            val paymentUrl =
                requireArguments().getString("pro.arora.mobile.sushishefsbp_payment_url", "")
            val paymentUrlQr =
                requireArguments().getString("pro.arora.mobile.sushishefsbp_payment_qr", "")
            val cacheSbpBankPackage =
                requireArguments().getString("pro.arora.mobile.sushishefsbp_payment_cache_bank_package", "")
            presenter.setPaymentData(paymentUrl, paymentUrlQr, cacheSbpBankPackage)
        }
        return presenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindSearchInput()
    }

    /**
     * The bank invoice id and intentUrl go to PaymentActivity, and its result comes back under
     * PaymentActivity.requestCode.
     */
    override fun openPayment(url: String, qrUrl: String, bankInvoiceId: String, intentUrl: String) {
        PaymentActivity.start(this, url, intentUrl, bankInvoiceId)
    }

    override fun showMembers(members: List<SbpMember>) {
        // The adapter still receives an empty list, so rows from an earlier search are cleared.
        if (members.isEmpty()) {
            binding.empty.show()
            binding.recycler.hide()
        } else {
            binding.empty.hide()
            binding.recycler.show()
        }

        bankAdapter.setItems(members)
    }

    /**
     * Hiding the loader always shows the recycler again, so showMembers must run after
     * showLoading(false) for its empty-list choice to hold.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            binding.recycler.hide()
            binding.shimmerLayout.searchDishShimmer.show()
            binding.shimmerLayout.searchDishShimmer.startShimmer()
        } else {
            binding.recycler.show()
            binding.shimmerLayout.searchDishShimmer.hide()
            binding.shimmerLayout.searchDishShimmer.stopShimmer()
        }
    }

    override fun getDialogTheme(): Int = themeId

    override fun getLayoutResId(): Int = R.layout.dialog_sbp_payment

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode == PaymentActivity.requestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The presenter is told of the payment before navigation to the main screen
                    // with the SHOW_ORDER action.
                    presenter.onPaymentSuccess()

                    val navigateScreen =
                        NavigationScreens.mainScreen(MainActivity.DeepLinkAction.SHOW_ORDER, null)
                    getRouter().navigateTo(navigateScreen)
                }

                // Result code 66 gets the insufficient-funds message, and any other result,
                // including RESULT_CANCELED, gets the generic card error.
                66 -> showError(getString(R.string.you_dont_have_enough_funds))
                else -> showError(getString(R.string.pay_card_have_error))
            }
        }
    }

    /**
     * Attaches the adapter and a vertical layout manager before the watcher, so results can show
     * as soon as the first query is handled.
     */
    private fun bindSearchInput(): TextWatcher {
        binding.recycler.adapter = bankAdapter
        binding.recycler.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        val textWatcher = binding.search.doAfterTextChanged {
            // The query is lowercased with Locale.ROOT, so "Bank" becomes "bank". A null Editable
            // passes null to the presenter.
            presenter.onSearchQueryChanged(it?.toString()?.lowercase(Locale.ROOT))
        }

        return textWatcher
    }
}
