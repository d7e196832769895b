/*
 * Shows the tip receipt for one order. The order id from the arguments goes to the presenter,
 * which calls back to show progress, a placeholder or a receipt URL. The URL is loaded into a
 * WebView and kept so the share button can send it as plain text through the system chooser.
 */
package ru.obterel.android.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import di.AppComponent
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import navigation.Router
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentOrderTipsReceiptBinding
import ru.obterel.android.presenter.TipsReceiptPresenter
import base.BaseScreenFragment
import base.viewBinding
import views.TipsReceiptView

class TipsReceiptFragment : BaseScreenFragment(), TipsReceiptView {

    @Inject
    @InjectPresenter
    lateinit var presenter: TipsReceiptPresenter

    @Inject
    override lateinit var router: Router

    private val binding by viewBinding(FragmentOrderTipsReceiptBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so router and presenter are set before the base class's
        // onCreate runs.
        getComponent(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.backButton.setOnClickListener {
            router.exit()
        }
        binding.toolbar.title.text = getString(R.string.tips_receipt)

        binding.shareButton.setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            // receiptUrl stays null until showReceipt runs, so sharing earlier puts a null text
            // extra.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, receiptUrl)
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.tips_receipt)))
        }
    }

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_order_tips_receipt
    }

    override fun showProgress(isInProgress: Boolean) {
        binding.progress.root.visibility = if (isInProgress) View.VISIBLE else View.GONE
    }

    override fun showPlaceholder() {
        binding.placeholder.visibility = View.VISIBLE
    }

    /**
     * Set only by showReceipt and read only by the share button.
     */
    private var receiptUrl: String? = null

    override fun showReceipt(url: String) {
        receiptUrl = url
        binding.receiptContainer.visibility = View.VISIBLE

        // Settings are applied before loadUrl so they hold for the loaded page.
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        binding.webView.loadUrl(url)
    }

    @ProvidePresenter
    fun providePresenter(): TipsReceiptPresenter {
        // Falls back to Int.MIN_VALUE when the argument is missing.
        val orderId = requireArguments().getInt(EXTRA_ORDER_ID, Int.MIN_VALUE)

        presenter.setOrderId(orderId)
        return presenter
    }

    companion object {

        private const val EXTRA_ORDER_ID: String = "pro.arora.mobile.sushishef.extra.ORDER_ID"

        /**
         * Use this factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment TipsReceiptFragment.
         */
        fun create(
            orderId: Int?,
        ): Fragment {
            return TipsReceiptFragment().apply {
                arguments = Bundle().apply {
                    // A null orderId throws here, so callers must pass a value.
                    putInt(EXTRA_ORDER_ID, orderId!!)
                }
            }
        }
    }
}
