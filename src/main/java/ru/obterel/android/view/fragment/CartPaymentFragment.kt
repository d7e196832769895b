/*
 * Dialog that lists payment types and returns the chosen one as a fragment result. In onCreate it
 * injects dependencies, builds a Google Pay PaymentsClient and asks whether Google Pay is ready,
 * passing the answer to presenter.setGooglePayAvailable. The presenter pushes the list through
 * showPaymentTypes, row taps go to presenter.setType, and the presenter's decision comes back in
 * onPaymentTypeChosen. Cash with delivery first opens a change dialog and waits for its result.
 * Cancelling returns a null payment type under the same result key.
 */
package ru.obterel.android.view.fragment

import navigation.Router
import adapters.PaymentTypesAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseMvpDialog
import base.viewBinding
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import di.CheckoutComponent
import model.DeliveryMethod
import entity.PaymentMethod
import extensions.inVisible
import extensions.visible
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import javax.inject.Inject
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCartPaymentBinding
import ru.obterel.android.model.PaymentTypeExtendedModel
import ru.obterel.android.model.PaymentTypeModel
import ru.obterel.android.presenter.CartPaymentPresenter
import ru.obterel.android.view.dialog.CartChangeRedesignDialog
import theme.ColorPalette
import util.GooglePayRequests
import views.CartPaymentView

class CartPaymentFragment : BaseMvpDialog(),
    CartPaymentView {

    lateinit var router: Router

    lateinit var fallbackRouter: Router

    @Inject
    lateinit var colorPalette: ColorPalette

    /**
     * Set in onCreate before checkReadyToPay runs, which dereferences it with !!.
     */
    private var paymentsClient: PaymentsClient? = null

    private val binding by viewBinding(FragmentCartPaymentBinding::bind)

    /**
     * Row selections go straight to presenter.setType. Because the adapter is lazy, the presenter
     * is only read on first use, after injection.
     */
    private val adapter: PaymentTypesAdapter by lazy { PaymentTypesAdapter(presenter::setType) }

    @Inject
    @InjectPresenter
    lateinit var presenter: CartPaymentPresenter

    @ProvidePresenter
    fun providePresenter(): CartPaymentPresenter = presenter

    override fun getLayoutId(): Int? = R.layout.fragment_cart_payment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter is ready when Moxy asks
        // providePresenter for it.
        with(getComponent(CheckoutComponent::class.java)) {
            inject(this@CartPaymentFragment)
        }
        super.onCreate(savedInstanceState)

        paymentsClient =
                Wallet.getPaymentsClient(
                    requireActivity(),
                    Wallet.WalletOptions.Builder()
                            .setEnvironment(1)
                            .setTheme(1)
                            .build()
                )

        checkReadyToPay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.recycler.adapter = adapter
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * If no request JSON is produced, no readiness query is sent and setGooglePayAvailable is
     * never called.
     */
    private fun checkReadyToPay() = GooglePayRequests.isReadyToPayRequest()?.let {
        val request = IsReadyToPayRequest.fromJson(it.toString())
        paymentsClient!!.isReadyToPay(request).addOnCompleteListener { onReadyToPayResult(it) }
    }

    private fun onReadyToPayResult(task: Task<Boolean>) {
        // Both an ApiException and a null result count as not ready, so the presenter always gets
        // a plain Boolean.
        val canPay = try {
            task.getResult(ApiException::class.java)
        } catch (exception: ApiException) {
            false
        }
        presenter.setGooglePayAvailable(canPay ?: false)
    }

    override fun showPaymentTypes(paymentItems: List<PaymentTypeExtendedModel>, indexUpdate: List<Int>) {
        // With an empty list the placeholder is shown instead of the recycler, and the adapter
        // keeps its old items.
        if (paymentItems.isEmpty()) {
            binding.paymentTypesEmpty.visible()
            binding.recycler.inVisible()
        } else {
            binding.paymentTypesEmpty.inVisible()
            binding.recycler.visible()

            with(adapter) {
                setItems(paymentItems.toMutableList())
                // The full list is set first, then each listed position is refreshed: for
                // indexUpdate [0, 2], updateItem runs for 0 and then for 2.
                if (indexUpdate.isNotEmpty()) {
                    for (i in indexUpdate) {
                        updateItem(i)
                    }
                }
            }
        }
    }

    override fun onPaymentTypeChosen(paymentType: PaymentTypeModel?, deliveryType: DeliveryMethod.DeliveryType?) {
        // Only the cash with delivery case is held back. Any other type or delivery method, null
        // included, returns the result at once.
        if (PaymentMethod.Type.fromCode(paymentType?.code) == PaymentMethod.Type.CASH &&
            deliveryType == DeliveryMethod.DeliveryType.DELIVERY
        ) {
            // The listener is registered on the parent manager with this dialog as lifecycle owner
            // before the change dialog is shown, so its result is not missed.
            parentFragmentManager.setFragmentResultListener("pro.arora.mobile.sushishefCart.Change.REQUEST.KEY", this) { requestKey, result ->
                onPaymentTypeSelected(paymentType, requestKey, result)
            }
            CartChangeRedesignDialog.newInstance().show(parentFragmentManager, "pro.arora.mobile.sushishefCart.Change.Redesign")
            return
        }

        setFragmentResult("pro.arora.mobile.sushishef.CHOOSE_PAYMENT_TYPE_DIALOG", bundleOf(
            "pro.arora.mobile.sushishef.PAYMENT_TYPE" to paymentType
        ))
        dismiss()
    }

    /**
     * A null payment type lets the listener tell a cancelled dialog apart from a real choice.
     */
    override fun onCancel(dialog: DialogInterface) {
        setFragmentResult("pro.arora.mobile.sushishef.CHOOSE_PAYMENT_TYPE_DIALOG", bundleOf(
            "pro.arora.mobile.sushishef.PAYMENT_TYPE" to null
        ))
        super.onCancel(dialog)
    }

    companion object {

    }

/**
 * Called when the change dialog reports back. It sends the payment type captured when that dialog
 * opened and does not read the returned bundle.
 */
private fun onPaymentTypeSelected(
paymentType: PaymentTypeModel?,
requestKey: String,
result: Bundle
) {
setFragmentResult(
"pro.arora.mobile.sushishef.CHOOSE_PAYMENT_TYPE_DIALOG", bundleOf(
"pro.arora.mobile.sushishef.PAYMENT_TYPE" to paymentType
)
)
dismiss()
}
}
