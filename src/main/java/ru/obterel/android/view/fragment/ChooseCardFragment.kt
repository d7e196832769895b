/*
 * Presents a dialog for entering a payment card. Each input edit is forwarded to the presenter,
 * which reports problems back through showValidationError and, once the card is accepted, calls
 * showCardChosen. That method posts the card as a fragment result and closes the dialog. Build the
 * dialog with create(), because providePresenter reads the public key from its arguments with
 * requireArguments and !!.
 */
package ru.obterel.android.view.fragment

import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import base.BaseMvpDialog
import base.viewBinding
import di.CheckoutComponent
import di.MainScreensComponent
import filter.MaxLengthFilter
import formatter.CardFormatter
import formatter.CardMaskWatcher
import mask.MaskBuilder
import model.PaymentCard
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.ChooseCardView
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentChooseCardBinding
import ru.obterel.android.presenter.CardValidationError
import ru.obterel.android.presenter.ChooseCardPresenter
import util.AvatarLoader
import util.PriceFormatter
import java.util.Locale
import javax.inject.Inject

class ChooseCardFragment : BaseMvpDialog(), ChooseCardView {

    @Inject
    @InjectPresenter
    lateinit var presenter: ChooseCardPresenter

    private val binding by viewBinding(FragmentChooseCardBinding::bind)

    private var cardFormatter: CardFormatter? = null

    override fun getLayoutId(): Int = R.layout.fragment_choose_card

    override fun onCreate(savedInstanceState: Bundle?) {
        // The checkout graph is used when it is available, otherwise the main screens graph.
        // Injection must happen before super.onCreate, because providePresenter returns this
        // injected field and does not build a presenter of its own.
        if (hasComponent(CheckoutComponent::class.java)) {
            getComponent(CheckoutComponent::class.java).inject(this)
        } else {
            getComponent(MainScreensComponent::class.java).inject(this)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
    }

    @ProvidePresenter
    fun providePresenter(): ChooseCardPresenter {
        // This throws if the dialog was made without create(), because the public key is required
        // and cannot be null.
        presenter.setPublicKey(requireArguments().getString(PARAM_PUBLIC_KEY)!!)
        return presenter
    }

    private fun bindViews() = with(binding) {
        // Card number entry is capped at 19 characters. Each edit sends the whole current text to
        // the presenter, and a null text becomes an empty string.
        cardNumberInput.addFilter(MaxLengthFilter(19))
        cardNumberInput.doOnTextChanged { text ->
            presenter.setCardNumber(text?.toString() ?: "")
        }

        // imeHintLocales exists only from API 24 (N). On older devices the keyboard keeps its own
        // language for the cardholder name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cardholderInput.imeHintLocales = LocaleList(Locale.ENGLISH)
        }

        cardholderInput.doOnTextChanged { text ->
            presenter.setCardholderName(text?.toString() ?: "")
        }

        // Strict masking is built for the locale returned by AvatarLoader.currentLocale().
        val maskBuilder = MaskBuilder.forLocale(AvatarLoader.currentLocale()).apply {
            setStrict(true)
        }

        // The same watcher object is kept in cardFormatter and installed as a filter on the expiry
        // input. The text listener below reads the formatted text from this watcher instead of
        // from the callback argument.
        cardFormatter = CardMaskWatcher(maskBuilder).also {
            expiryInput.addFilter(it)
        }

        // Focus moves only when the formatted text is exactly 5 characters long. At 4 characters
        // focus stays here, and each edit still pushes the current value to the presenter.
        expiryInput.doOnTextChanged { _ ->
            presenter.setExpiry(cardFormatter!!.text().toString())
            // Move on to the CVC field once the expiry is fully entered
            if (cardFormatter!!.text().toString().length == 5) {
                binding.cvcInput.requestInputFocus()
            }
        }

        cvcInput.doOnTextChanged { text ->
            presenter.setCvc(text?.toString() ?: "")
        }

        saveCardCheckbox.setOnCheckedChangeListener { _, isChecked ->
            presenter.setSaveCard(isChecked)
        }

        payButton.setOnClickListener {
            presenter.pay()
        }
    }

    /**
     * The Float total is formatted by PriceFormatter and inserted into the pay-button label
     * pattern.
     */
    override fun showTotalAmount(totalAmountClean: Float) {
        binding.payButton.text =
            getString(R.string.pattern_choose_card_pay, PriceFormatter.format(totalAmountClean))
    }

    /**
     * The result is keyed by CHOOSE_CARD_DIALOG and carries the card under CHOOSE_CARD. A listener
     * registered under the same request key receives it, and dismiss() follows so the dialog
     * closes right after.
     */
    override fun showCardChosen(paymentCard: PaymentCard) {
        setFragmentResult(
            CHOOSE_CARD_DIALOG,
            bundleOf(CHOOSE_CARD to paymentCard)
        )

        dismiss()
    }

    override fun showValidationError(state: CardValidationError) {
        // Only the field named by the error is marked, and errors already shown on other fields
        // are not cleared here. Number and expiry errors use messageRes when isPrimary is true,
        // otherwise fallbackMessageRes.
        when (state) {
            is CardValidationError.NumberError -> {
                binding.cardNumberInput.isErrorEnabled = true
                binding.cardNumberInput.textError = getString(
                    if (state.isPrimary) {
                        state.messageRes
                    } else {
                        state.fallbackMessageRes
                    }
                )
            }
            is CardValidationError.NameError -> {
                binding.cardholderInput.textError = getString(state.messageRes)
                binding.cardholderInput.isErrorEnabled = true
            }
            is CardValidationError.ExpiryError -> {
                binding.expiryInput.textError = getString(
                    if (state.isPrimary) {
                        state.messageRes
                    } else {
                        state.fallbackMessageRes
                    }
                )
                binding.expiryInput.isErrorEnabled = true
            }
            is CardValidationError.CvcError -> {
                binding.cvcInput.textError = getString(state.messageRes)
                binding.cvcInput.isErrorEnabled = true
            }
        }
    }

    companion object {

        private const val CHOOSE_CARD_DIALOG = "pro.arora.mobile.sushishef.CHOOSE_CARD_DIALOG"
        private const val CHOOSE_CARD = "pro.arora.mobile.sushishef.CHOOSE_CARD"

        private const val PARAM_PUBLIC_KEY = "pro.arora.mobile.sushishef.extra.PUBLIC_KEY"
        private const val PARAM_GATEWAY = "pro.arora.mobile.sushishef.extra.GATEWAY"

        /**
         * The public key put in this bundle is what providePresenter later reads back.
         */
        fun create(publicKey: String, gateway: String): ChooseCardFragment {
            val bundle = Bundle().apply {
                putString(PARAM_PUBLIC_KEY, publicKey)
                putString(PARAM_GATEWAY, gateway)
            }
            return ChooseCardFragment().apply {
                arguments = bundle
            }
        }
    }
}
