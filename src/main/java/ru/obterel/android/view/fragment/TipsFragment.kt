/*
 * Lets the user enter a tip and pay it through a web payment page or through Google Pay, with the
 * injected presenter deciding which. On creation it builds a Wallet payments client and asks
 * whether Google Pay is ready. The answer goes to the presenter and also decides whether a Google
 * Pay option is listed. Typed amounts reach the presenter on every edit. The presenter answers
 * through the view methods: it opens a payment page, starts Google Pay, shows errors or opens the
 * receipt. Results of both routes return through onActivityResult.
 */
package ru.obterel.android.view.fragment

import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.common.api.ApiException
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import di.AppComponent
import entity.PaymentMethod
import java.lang.ref.WeakReference
import java.util.Locale
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import ru.obterel.android.NavigationScreens
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentOrderTipsBinding
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.presenter.TipsPresenter
import ru.obterel.android.view.activity.PaymentActivity
import base.BaseScreenFragment
import base.viewBinding
import util.GooglePayRequests as GooglePayHelper
import utils.showKeyboard
import views.TipsView
import com.google.android.gms.wallet.AutoResolveHelper

class TipsFragment : BaseScreenFragment(), TipsView {

    /**
     * Filled by the component in onCreate; providePresenter then configures this same instance
     * with the order id and payment types from the arguments.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: TipsPresenter

    @Inject
    override lateinit var router: Router

    /**
     * Created in onCreate and used both for the readiness check and for loading Google Pay payment
     * data.
     */
    lateinit var mPaymentsClient: PaymentsClient

    /**
     * Stays false until the readiness task succeeds with true; while false, showPaymentTypes
     * leaves out the Google Pay entry.
     */
    private var googlePayReady: Boolean = false
    /**
     * True while a Google Pay sheet is open, so showProgress(false) calls made meanwhile do not
     * hide the overlay; cleared when its result arrives or the PaymentActivity result is an error.
     */
    private var paymentPending: Boolean = false
    /**
     * Only read and cleared in openReceipt, which dismisses the referenced fragment if it is still
     * alive.
     */
    private var chooseCardFragment: WeakReference<ChooseCardFragment>? = null

    private val binding by viewBinding(FragmentOrderTipsBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so router and presenter are set before the base
        // class's onCreate runs.
        getComponent(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)

        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(1)
            .setTheme(1)
            .build()

        mPaymentsClient = Wallet.getPaymentsClient(this.requireActivity(), walletOptions)

        // Asynchronous; the answer reaches the presenter later through onReadyToPayResult.
        checkGooglePayReady()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.backButton.setOnClickListener {
            router.exit()
        }
        binding.toolbar.title.text = getString(R.string.tips)
        binding.amountText.text = String.format(Locale.getDefault(), "%d ₽", 0)

        binding.payButton.setOnClickListener {
            presenter.pay(null, null)
        }

        binding.tipsInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
              // Empty or non-numeric text, including numbers beyond Int range, becomes 0; for
              // example "" gives 0 and disables the button, while "150" sends 150 to the presenter
              // and shows "150 ₽".
              val amount = try {
                   Integer.parseInt(s.toString())
                } catch (e: NumberFormatException) {
                    0
                }
                presenter.setAmount(amount)
                binding.payButton.isEnabled = amount > 0

                binding.amountText.text = String.format(Locale.getDefault(), "%d ₽", amount)
            }
        })

        binding.tipsInput.isFocusableInTouchMode = true
        binding.tipsInput.requestFocus()
        // Held weakly so the delayed task does not keep the binding alive; if the view is gone
        // after 400 ms, showKeyboard receives null.
        val bindingRef = WeakReference(binding)
        binding.tipsInput.postDelayed({
           showKeyboard(bindingRef.get()?.tipsInput)
        }, 400)
    }

    /**
     * Handles results from PaymentActivity and from the Google Pay sheet started in
     * requestGooglePay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            PaymentActivity.requestCode -> when (resultCode) {
                // Success only notifies the presenter; the progress overlay is left for the
                // presenter to change.
                Activity.RESULT_OK -> {
                    presenter.onPaymentCompleted()
                }
                else -> {
                    // Cleared before showProgress(false) so the guard in showProgress lets the
                    // overlay hide.
                    paymentPending = false
                    showProgress(false)
                    Toast.makeText(activity, getString(R.string.payment_error), Toast.LENGTH_LONG).show()
                }
            }
            // Google Pay payment data result
            42 -> {
                // Code 42 matches the one passed to resolveTask in requestGooglePay; pending is
                // cleared first so later hide calls take effect.
                paymentPending = false
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // The returned payment data is turned into JSON and the helper extracts
                        // the token from it.
                        val res = PaymentData.getFromIntent(data!!)!!
                        val paymentData = res.toJson()
                        val token = GooglePayHelper.getPaymentToken(paymentData)

                        // Second step of the Google Pay route: the same presenter.pay the button
                        // calls, now with the token.
                        presenter.pay(token, null)
                    }
                    else -> {
                        showProgress(false)
                        Toast.makeText(activity, getString(R.string.payment_error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun openPaymentPage(url: String) {
        // The page's outcome returns in onActivityResult under PaymentActivity.requestCode.
        PaymentActivity.start(this, url, null, null)
    }

    override fun openReceipt(orderId: Int) {
        // Closes the card chooser if it still exists before moving to the receipt screen.
        chooseCardFragment?.get()?.dismiss()
        chooseCardFragment = null

        router.navigateTo(NavigationScreens.tipsReceipt(orderId))
    }

    override fun showProgress(isInProgress: Boolean) {
        // While a Google Pay request is pending, hide requests are ignored; show requests always
        // pass.
        if (paymentPending && !isInProgress) {
            return
        }
        binding.progress.root.visibility = if (isInProgress) View.VISIBLE else View.GONE
    }

    private fun checkGooglePayReady() {
        // A null from the helper or a failed parse ends the check early, leaving googlePayReady
        // false.
        val requestJson = GooglePayHelper.isReadyToPayRequest() ?: return
       val  request = IsReadyToPayRequest.fromJson(requestJson.toString()) ?: return
        mPaymentsClient.isReadyToPay(request).addOnCompleteListener {
            onReadyToPayResult(it)
        }
    }

    private fun onReadyToPayResult(task: Task<Boolean>) {
        // A task failing with ApiException, or a null result, counts as not ready.
        googlePayReady = try {
            task.getResult(ApiException::class.java) ?: false
        } catch (e: ApiException) {
            false
        }
        presenter.setGooglePayReady(googlePayReady)
    }

    override fun showPaymentTypes(types: MutableList<PaymentMethod>, currentType: PaymentMethod?) {
        // An empty list hides the group entirely.
        if (types.isNotEmpty()) {
            // Old buttons and the listener are removed first, so the checks set while rebuilding
            // do not reach the presenter.
            binding.paymentTypes.removeAllViews()
            binding.paymentTypes.setOnCheckedChangeListener(null)
            binding.paymentTypes.visibility = View.VISIBLE
            types.forEachIndexed { i, el ->
                val v = requireActivity().layoutInflater.inflate(R.layout.rb_card_list_item, binding.paymentTypes, false) as RadioButton
                // The Google Pay item is added only when readiness is known; otherwise it is
                // skipped and its index is never used as an id.
                if (el.type == PaymentMethod.Type.GPAY) {
                    if (googlePayReady) {
                        v.setText(R.string.google_pay)
                    }
                    else {
                        return@forEachIndexed
                    }
                }
                else {
                    v.text = el.title
                }

                // The type string kept in the tag is what the change listener passes to
                // selectPaymentType.
                v.tag = el.type.toString()
                // The list index serves as the view id, which the listener resolves with
                // findViewById.
                v.id = i

                if (el.type == currentType?.type) {
                    binding.payButton.text = el.title
                    v.isChecked = true
                }

                binding.paymentTypes.addView(v)
            }
            binding.payButton.setText(if (currentType?.type == PaymentMethod.Type.GPAY) R.string.google_pay else R.string.pay)

            // Attached after the initial check is set, so only later changes reach the presenter.
            binding.paymentTypes.setOnCheckedChangeListener { group, checkedId ->
                val v = group?.findViewById<View>(checkedId) ?: return@setOnCheckedChangeListener

                presenter.selectPaymentType(v.tag.toString())
                binding.payButton.setText(if (v.tag.toString() == "google_pay") R.string.google_pay else R.string.pay)

                group?.invalidate()
            }
            binding.paymentTypes.updateBackground()
        }
        else {
            binding.paymentTypes.visibility = View.GONE
        }
    }

    /**
     * Opens the Google Pay sheet with request code 42, then marks the payment pending and shows
     * progress until onActivityResult clears it.
     */
    override fun requestGooglePay(request: String) {
        val req = PaymentDataRequest.fromJson(request)
        AutoResolveHelper.resolveTask(mPaymentsClient.loadPaymentData(req), requireActivity(), 42)
        paymentPending = true
        showProgress(true)
    }

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_order_tips
    }

    @ProvidePresenter
    fun providePresenter(): TipsPresenter {
        // A missing order id falls back to Int.MIN_VALUE; stored types are cast back to
        // PaymentTypeModel, or null if absent.
        val orderId = requireArguments().getInt(EXTRA_ORDER_ID, Int.MIN_VALUE)
        val types = requireArguments().getParcelableArray(EXTRA_TYPES)?.map { it as PaymentTypeModel }?.toList()

        presenter.setup(orderId, types)
        return presenter
    }

    override fun showError(message: String?) {
        // A null message falls back to the generic payment error text.
        Toast.makeText(activity, message ?: getString(R.string.payment_error), Toast.LENGTH_LONG).show()
    }

    companion object {

        private const val EXTRA_ORDER_ID: String = "pro.arora.mobile.sushishef.extra.ORDER_ID"
        private const val EXTRA_TYPES: String = "pro.arora.mobile.sushishef.extra.TYPES"

        /**
         * Use this factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment TipsFragment.
         */
        fun create(
            orderId: Int,
            types: List<PaymentTypeModel>?
        ): TipsFragment {
            // types must be non-null; a null list throws while the arguments are built.
            return TipsFragment().apply {
                arguments = Bundle().apply {
                    putInt(EXTRA_ORDER_ID, orderId)
                    putParcelableArray(
                        EXTRA_TYPES,
                        types!!.toTypedArray(),
                    )
                }
            }
        }
    }
}
